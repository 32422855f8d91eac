/*
 * Static state plus the paint and key routines for the panels drawn over the map view: pause menu,
 * payment menu, hero status, inventory and equipment, tasks, system menu, world map, achievements,
 * skills, skill shop, save slots, buy and sell shop, forge, settings, help and about text, exit
 * prompt, battle HUD, score upload and rankings. Each screen pairs a draw method, called every
 * frame, with a key handler that moves cursor fields and calls MainCanvas.setState to change
 * screens. Many screens share selected, scrollTop, items, cellHits, description and confirmChoice,
 * so each handler resets them before it enters another screen. Several draw methods also advance
 * counters such as animStep, saveStep, autoScrollY and bossBarStep, so drawing moves animations
 * forward.
 */
import java.util.Vector;

public class GameScreen {

    /**
     * Panel size in pixels. drawFrame places the right half of the frame at x + panelWidth, and
     * the count dialog, the skill shop footer and the save progress bar are placed against these
     * values.
     */
    static final int panelWidth = 176;
    static final int panelHeight = 204;
    static final int rowHeight = 40;
    static final int selectedTextColor = 0xbbd282;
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


    /** Top-left corner of the panel, relative to the map view. */
    public static int offsetX = 32;
    /**
     * With the 176 by 204 panel in a 240 by 320 view, offsetX 32 and offsetY 58 centre it: (240 -
     * 176) / 2 = 32 and (320 - 204) / 2 = 58.
     */
    public static int offsetY = 58;
    /**
     * The seven pause menu rows. Only the length is read here, for the list layout and for
     * wrapping the cursor; the row number itself picks the label cell.
     */
    static byte[] menuEntries = { 0, 1, 2, 3, 4, 5, 6 };
    /**
     * Pause menu row under the cursor, kept in 0 .. menuEntries.length - 1 by onPauseMenuKey.
     */
    static int selectedIndex;
    /**
     * Vertical pitch of the pause rows. drawPauseMenu centres the list with it, e.g. (320 - 7 *
     * 23) / 2 = 79 pixels below the view top.
     */
    private static byte itemSpacing = 23;
    private static byte menuLabelRows = 7;
    /**
     * Shared flag with two meanings. In drawPauseMenu, true plays the slide-in with a rising dim
     * and false plays the slide-out that ends in state 7. In drawSaveList and handleSaveKey, true
     * means a save run is in progress.
     */
    static boolean animReverse = false;
    /**
     * Step of the pause menu animation, counted up once per frame by drawPauseMenu. Below 15 the
     * animation runs and onPauseMenuKey ignores keys; at 15 the menu is at rest.
     */
    static byte animStep = 0;
    static final byte titleY = 25;
    /**
     * Labels of the payment menu rows. drawMenuItems and onMenuKey both skip row 4 while
     * Config.flags[10] is 0.
     */
    static String[] menuLabels = { "\u968f\u8eab\u5546\u5e97", "\u53cc\u500d\u7ecf\u9a8c", "\u8fde\u5347\u4e09\u7ea7",
            "\u8d2d\u4e70\u91d1\u94b1", "\u98de\u884c\u529f\u80fd" };

    /**
     * Payment menu row under the cursor, wrapped by onMenuKey over the visible rows.
     */
    static int menuSelection;
    static int scrollOffset;
    static byte[] stateTable = { 0, 1, 2, 3 };
    static byte[] ratioTable = { 0, 1, 2, 3 };
    /**
     * Reset to 0 when the inventory screen opens from the pause menu.
     */
    static int animTick;
    /**
     * True while the use-confirmation dialog of the inventory screen is open. handleKey then sends
     * every key to the dialog, and drawPanel draws it on top of the panel.
     */
    static boolean confirmOpen = false;
    /**
     * Characters per line when item descriptions are wrapped by buildItemLines, and per line in
     * drawCharTextBox.
     */
    static byte boxCharsPerLine = 7;
    static int slotCount;
    static int columnX;
    /**
     * Task list page, 0 or 1. handleItemListKey moves it, and EventList.findTaskIndices(pageIndex)
     * gives the entries of that page.
     */
    static int pageIndex;
    /**
     * System menu rows. Each value is the label cell drawn for its row, while handleSystemMenuKey
     * maps the row position, not the value, to a state.
     */
    static byte[] buffer = { 0, 1, 5, 2, 3, 4 };
    /**
     * System menu row under the cursor; it is also reset to 0 when the save list opens from the
     * pause menu.
     */
    static int cursorPos;
    /**
     * Achievement tab, 0 .. 4. Tab 4 lists rewards that can be claimed and is drawn and handled
     * differently from tabs 0 .. 3.
     */
    static byte currentTab;
    /**
     * False while the cursor is on the achievement tabs, true while it moves in the entry list of
     * the current tab.
     */
    static boolean detailOpen;
    /**
     * Label cell of each achievement tab; its length, five, is the number of tabs the cursor wraps
     * over.
     */
    static byte[] achievementTabLabels = { 3, 4, 6, 5, 7 };
    /**
     * Also picks the tab of the skill shop and the first index of soulNames and skillPrices.
     */
    static byte skillTab; //主页0是技能1是被动
    /**
     * Right-hand page of the skill screen for an owned entry: 0 draws the level pips, name and
     * figures, 1 draws the scrolling description. Key 48 toggles it.
     */
    static byte detailMode;
    /**
     * True while the skill screen's slot-binding dialog with three options is open; onKeyPressed
     * routes every key to that dialog while it is set.
     */
    static boolean gold = false;
    /**
     * Display names per tab. Row 0 has eight names for the active list and row 1 has fourteen for
     * the passive list, the same row counts as skillPrices.
     */
    static String[][] soulNames = { { "\u9b54\u87f9", "\u706b\u708e\u5973\u738b", "\u5e7b\u9b54", "\u708e\u9b54", "\u5f71\u9b54",
            "\u5de8\u50cf", "\u5de8\u9b54", "\u90aa\u6076\u9762\u5177" }, { "\u68ee\u7cbe\u7075", "\u732b\u9b54",
                    "\u90aa\u773c", "\u5730\u72f1\u4e4b\u773c", "\u571f\u722a", "\u72f1\u5c60", "\u50f5\u5c38\u5251\u58eb",
                    "\u4e0d\u6b7b\u9a91\u58eb", "\u9e1f\u4eba", "\u706b\u8759\u8760", "\u5b9d\u7bb1\u602a", "\u5de8\u4eba",
                    "\u5f71\u6b66\u8005", "\u86c7\u5973" } };
    /**
     * Skill shop state 0 .. 3, as described on drawSkillShop; the four constants below name these
     * values.
     */
    static byte skillShopState = 0;
    static final byte stateIdle = 0;
    static final byte stateActive = 1;
    static final byte stateBusy = 2;
    static final byte stateDone = 3;
    /**
     * Skill shop prices as [tab][row][step]. Step 0 is the purchase price; steps 1 and 2 are the
     * upgrades to levels 2 and 3. For example, a tab 1 row 1 entry at level index 0 upgrades for
     * skillPrices[1][1][1] = 3200 gold.
     */
    static short[][][] skillPrices = {
            { { 2000, 3000, 5000 }, { 3000, 4000, 7000 }, { 4000, 5000, 9000 }, { 5000, 6000, 10000 },
                    { 6000, 8000, 12000 }, { 7000, 10000, 15000 }, { 8000, 9000, 10000 }, { 8000, 9000, 10000 } },
            { { 300, 500, 700 }, { 1600, 3200, 5000 }, { 400, 600, 800 }, { 2000, 4000, 6000 }, { 500, 1000, 1500 },
                    { 2000, 4000, 6000 }, { 750, 1500, 2400 }, { 3000, 6000, 10000 }, { 3000, 6000, 9000 },
                    { 2500, 5000, 7500 }, { 5000, 10000, 15000 }, { 4000, 8000, 12000 }, { 3500, 7000, 10500 },
                    { 5000, 10000, 15000 } } };
    /**
     * Row pitch of the three lines drawn by drawItemInfo.
     */
    static byte lineHeight = 19;
    /**
     * Wrap width for levelInfoLines; drawLevelInfo also sizes its box from it.
     */
    static byte infoCharsPerLine = 6;
    /**
     * Wrapped description for the skill shop info dialog, built by prepareText. drawLevelInfo
     * draws nothing while it is null.
     */
    static String[] levelInfoLines;
    static int listRow;
    static int unitHeight;
    static boolean hasSelection;
    /**
     * Must be true, with bossIndex at -1, before the system menu lets the player save.
     */
    static boolean hasBackup = true;
    /** Set by script op 116 (OP_SET_SUCCEED); nothing reads it yet. */
    static boolean succeeded;

    /** Price percentage applied to item prices. */
    static int count;
    static short[] weaponIds;
    /**
     * Label cells of the three shop tabs; the length is the tab count that focusIndex wraps
     * around.
     */
    static byte[] shopTabLabels = { 1, 2, 0 };

    /** Index of the row/tab highlighted in the active menu. */
    static byte focusIndex;
    /**
     * Quantity chosen in the count dialog. The up, down and jump keys keep it between 1 and
     * maxQuantity.
     */
    static int totalCount;

    /** Maximum quantity and unit price for the quantity dialog. */
    static int maxQuantity;
    static int pricePerUnit;
    /**
     * Total price in the count dialog. It is recomputed as totalCount * pricePerUnit after every
     * quantity change; drawCountDialog shows it and handleShopKey charges or pays it.
     */
    static int baseY;
    /**
     * Digit edited in the count dialog: 0 steps the quantity by 1, 1 steps it by 10.
     */
    static byte digitFocus;
    /**
     * Row of Crafting.recipes for the selected forge entry, or -1 when it has none;
     * updateSelection sets it.
     */
    static short recipeRow = -1;
    /**
     * Forge dialog state: 0 browsing, 1 confirming a craft with all materials, 2 offering to buy
     * the missing materials with gold.
     */
    static byte craftState = 0;
    /**
     * Gold figure shown in the forge purchase offer and passed to Crafting.tryCraft.
     */
    static int craftCost = 0;
    /**
     * Five part ids for the forge preview figure, built by updateSelection, or null to hide the
     * preview.
     */
    static short[] previewParts;
    /**
     * Settings row under the cursor, 0 .. 2; the rows are drawn 50 pixels apart.
     */
    static byte settingsRow;
    /**
     * Pixel offset of drawScrollList, clamped every frame to 0 .. content height - box height.
     */
    static int textScrollY;
    static final byte tierMax = 5;
    /**
     * Scroll direction of the text panels: -1 up, 1 down, 0 stopped. drawScrollList moves
     * textScrollY by 5 pixels per frame in this direction until resetScroll clears it.
     */
    static byte actionState = 0;
    /**
     * Set by drawScrollList once the text has reached its end.
     */
    static boolean flagHover;
    /**
     * Title sheet grid used by drawButtonLabel: one column of seven cells, one per screen title.
     */
    static byte titleSheetCols = 1;
    static byte titleSheetRows = 7;
    static byte[] defaultSlots = { 1 };
    static byte bonusStep = 2;
    static byte bonusRate = 1;
    /**
     * Horizontal step between entries in drawByteSelector.
     */
    static byte chargeCost = 30;

    /** 0 = tab row, 1 = item grid, 3 = quantity dialog. */
    static byte cursorMode;
    static byte cooldownTicks = 6;
    static byte shopMode = 1;
    static byte shopTab = 2;
    static byte[] shopRanks = { 0, 1, 2, 1 };
    /**
     * Inset of the fill inside drawStatBar: barPadX from the left, barPadY upward.
     */
    static byte barPadX = 1;
    static byte barPadY = 1;
    static byte shopCap = 3;
    static byte shopMinLevel = 1;
    /**
     * Cell grid of the caption sheet drawn by drawCaption.
     */
    static byte hintX = 1;
    static byte hintY = 3;
    static int priceBase = 25;
    static int priceStep = 50;
    static int priceMax = 50;
    static int pageSize = 4;
    /**
     * Scratch array that drawStatGrid fills with the four values it draws.
     */
    static short[] priceTable = new short[4];
    /**
     * Cell grid passed by drawStatGrid for its label sheet.
     */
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

    /** Stored items considered by the shop lists. */
    static Vector items;
    /**
     * Positions in items of the entries a list screen shows, in display order; cell k shows
     * items.elementAt(cellHits[k]).
     */
    static short[] cellHits;
    /**
     * First visible entry. On grid screens it stays a multiple of the row width, 4 or 6, so whole
     * rows scroll together.
     */
    static int scrollTop;
    /** Selected cell in the current panel grid or menu list. */
    static int selected;
    static int selectedColor = 0xf7e0a9;
    static int borderColorLight = 0x966c48;
    static int borderColorDark = 0x593a24;
    /**
     * Lines of the current description box. A line starting with '#' takes its colour from the
     * next character, and those two characters are not drawn.
     */
    static String[] description;
    /**
     * Two parallel arrays from splitMarkedText: [0] holds the characters and [1] the mark of each
     * character.
     */
    static char[][] glyphRows = new char[2][];
    static int glyphWidth = 0x89;
    static int glyphHeight = 0x5c;
    static int glyphBase = 0x1a;
    /**
     * Card size used by drawCard.
     */
    static int dialogWidth = 0x68;
    static int dialogHeight = 0x41;
    static int frameCounter;
    /**
     * Scroll bar width and the height of its end caps in drawVerticalScrollBar.
     */
    static byte barWidth = 4;
    static byte barInset = 9;
    /**
     * Index in GameView.actors of the enemy whose bar the battle HUD shows, or -1. Saving is
     * refused while it is not -1.
     */
    static int bossIndex = -1;
    /**
     * Frames of the target bar's grow animation, counted up to 15 by drawBattleHud.
     */
    static int bossBarStep;
    static byte blinkSlot = 0;
    static byte blinkCounter = 0;
    /**
     * Option under the cursor in the yes/no dialogs, where 0 is the first option, and in the
     * three-option slot dialog. Each dialog resets it to 0 when it closes.
     */
    static byte confirmChoice;
    static final byte keyNone = 0;
    static final byte keyUp = 1;
    static final byte keyDown = 2;
    static final byte keyLeft = 3;
    static final byte FLAG_ALL = 4;
    static final byte MAX_TAB = 5;
    /**
     * Help and about text, one string per paragraph, loaded by loadGameInfo and shown by
     * drawTextPanel and drawAboutPanel.
     */
    static String[] helpLines;
    static String[] aboutLines;

    /**
     * World map cell size in pixels. With the gaps below, cell centres are 9 + 3 = 12 pixels apart
     * each way.
     */
    static byte cellWidth = 9;
    static byte cellHeight = 9;
    static byte cellGapX = 3;
    static byte cellGapY = 3;
    /**
     * Width and thickness of the connection strips drawn by drawCellBorders.
     */
    static byte edgeWidth = 2;
    static byte edgeThickness = 2;
    static byte hintStep = 1;
    /**
     * World map cursor as row * row width + column; in the 14-column map from initBoard, 6 is row
     * 0, column 6.
     */
    static int cursorCell;
    /**
     * World map layout from initBoard. -1 is empty, values below 100 are location ids that index
     * PakLoader.labels and PakLoader.thumbnails, and 100 .. 107 are path cells.
     */
    static byte[][] mapGrid;
    /**
     * Row and column of cursorCell, recomputed after each move and after each board draw.
     */
    static byte cursorRow;
    static byte cursorCol;
    /**
     * Screen position of map cell (0, 0). drawBoard eases it toward the position that puts the
     * cursor cell at the screen centre.
     */
    static int cursorX;
    static int cursorY;
    /**
     * False while the result panel offers the upload, true once the upload has been requested and
     * its outcome is shown.
     */
    static boolean uploadQueued;

    /**
     * Clamps a {selected, scrollTop, count, visible} array in place, as setItems passes it. A
     * selection at or past count moves to the last entry, and a window running past the end moves
     * back: {9, 6, 8, 5} becomes {7, 3, 8, 5}. For an empty list both values end at 0.
     */
    public static void clipRect(int[] rect) {
        if (rect[0] >= rect[2]) {
            rect[0] = Math.max(0, rect[2] - 1);
        }
        if (rect[1] + rect[3] > rect[2]) {
            rect[1] = Math.max(0, rect[2] - rect[3]);
        }
    }

    /**
     * Paints the pause menu. While animStep is below 15 it plays the opening or closing animation,
     * one step per call. After that it draws the rows at rest, with the selected row highlighted
     * and the cursor marker.
     */
    static void drawPauseMenu() {
        int viewLeft = MapView.viewX;
        int listTop = MapView.viewY + (320 - menuEntries.length * itemSpacing) / 2;
        if (animStep < 15) {
            // The dim grows with fadeStep: 8 * fadeStep << 24 puts the value into the alpha byte.
            // At step 15 it reaches 120 << 24 = 0x78000000, the same dim the resting menu and
            // drawFrame use.
            int fadeStep = animReverse ? animStep : (15 - animStep);
            Painter.fillRect(MapView.viewX, MapView.viewY, 240, 320, 8 * fadeStep << 0x18, 9999);
            for (int i = 0; i < menuEntries.length; ++i) {
                // Each row lags the one above by one step and moves 7 pixels per step, and
                // Math.min stops it at the resting x. Sliding in, row 0 starts 42 pixels to the
                // left and arrives at step 6, and row 6 arrives at step 12. Sliding out, row i
                // starts moving left after step i.
                int offsetX = animReverse ? Math.min(viewLeft, viewLeft - 42 + (animStep - i) * 7)
                        : Math.min(viewLeft, viewLeft - (animStep - i) * 7);
                Painter.drawImageRegion(0x0b, 0x21, offsetX, listTop + itemSpacing * i, rowCount, 0, 0x25, itemHeight,
                        (byte) 0, (byte) 0, 10000);
                Painter.drawImageCell(0x0b, 0x2a, offsetX, listTop + itemSpacing * i + 3, 1, menuLabelRows, 0, i, (byte) 0,
                        (byte) 0, 10000);

                // The page arrows slide as well. Sliding in, the phase falls from 14 to 0; sliding
                // out, it stays 0 until step 9 and then grows by one per step.
                drawPageArrows(true, true, animReverse ? 14 - animStep : Math.max(animStep - 9, 0));
            }
            // Advancing here ties the animation to the frame rate. When the slide-out reaches 15
            // the screen switches to state 7 with stateTicks 2; when the slide-in reaches 15 the
            // menu simply stays at rest.
            ++animStep;
            if (!animReverse && animStep == 15) {
                MainCanvas.setState((byte) 7);
                MainCanvas.stateTicks = 2;
            }
        } else {
            Painter.fillRect(MapView.viewX, MapView.viewY, 240, 320, 0x78000000, 9999);
            for (int i = 0; i < menuEntries.length; ++i) {
                // The selected row is skipped here and drawn afterwards with its own images.
                if (i == selectedIndex)
                    continue;
                Painter.drawImageRegion(0x0b, 0x21, viewLeft, listTop + itemSpacing * i, rowCount, 0, 0x25, itemHeight,
                        (byte) 0, (byte) 0, 10000);
                Painter.drawImageCell(0x0b, 0x2a, viewLeft, listTop + itemSpacing * i + 3, 1, menuLabelRows, 0, i, (byte) 0,
                        (byte) 0, 10000);
            }

            Painter.drawImage(0x0b, 0x21, viewLeft, listTop + itemSpacing * selectedIndex, (byte) 0, (byte) 0, 10000);
            Painter.drawImage(0x0b, 0x26, viewLeft, listTop + itemSpacing * selectedIndex - 9, (byte) 0, (byte) 0,
                    10000);
            Painter.drawImageCell(0x0b, 0x2b, viewLeft, listTop + itemSpacing * selectedIndex + 1, 1, menuLabelRows, 0,
                    selectedIndex, (byte) 0, (byte) 0, 10000);
            drawWaveOffset(viewLeft + 35, listTop + itemSpacing * selectedIndex - 10, 10000);
            // Two extra images near the bottom corners are drawn only while Config.flags[44] is 1.
            if (Config.flags[44] == 1) {
                Painter.drawImage(0x0b, 0x53, viewLeft + 120 - 35, MapView.viewY + 320 - 5, (byte) 5, (byte) 0,
                        10000);
                Painter.drawImage(0x0b, 0x54, viewLeft + 120 + 35, MapView.viewY + 320 - 5, (byte) 5, (byte) 0,
                        10000);
            }

            drawPageArrowsDefault(true, true);
        }
    }

    /**
     * Keys for the pause menu. Confirm opens the screen for the selected row after resetting the
     * fields that screen reads. Up and down move with wrap, and back starts the slide-out.
     */
    static void onPauseMenuKey(int pressedKey) {
        int menuCount = menuEntries.length;
        // No input until the animation has finished, so a key cannot act on a row that is still
        // moving.
        if (animStep < 15) {
            return;
        }
        switch (pressedKey) {
            case -6:
            case -5:
                switch (selectedIndex) {
                    case 0:
                        MainCanvas.setState((byte) 31);
                        break;

                    case 1:
                        // The inventory screen reads selected and scrollTop, so they are reset and
                        // the description is built before the state changes.
                        animTick = 0;
                        selected = 0;
                        scrollTop = 0;
                        updateDescription();
                        MainCanvas.setState((byte) 32);
                        break;

                    case 2:
                        // The skill screen opens on tab 0, row 0 and the summary page;
                        // updateTooltip then fills description for that row.
                        selected = 0;
                        scrollTop = 0;
                        skillTab = 0;
                        detailMode = 0;
                        MainCanvas.setState((byte) 39);
                        updateTooltip();
                        break;

                    case 3:
                        // The task list opens on page 0, with its entries installed through
                        // setItems.
                        pageIndex = 0;
                        setItems(EventList.activeTasks, EventList.findTaskIndices(pageIndex), true);
                        // select the first entry whose state is not 3
                        for (int k = 0; k < cellHits.length; ++k) {
                            // scrollTop = max(k - 3, 0) keeps the chosen row inside the four
                            // visible rows. If every entry has state 3, the loop ends on the last
                            // one; on an empty list, selected stays 0 from setItems.
                            short[] cellInfo = (short[]) items.elementAt(cellHits[k]);
                            selected = k;
                            scrollTop = Math.max(k - 3, 0);
                            if (EventList.taskStates[cellInfo[1]] != 3) {
                                break;
                            }
                        }
                        // Loads the description text for the row chosen above.
                        updateTaskDescription();
                        MainCanvas.setState((byte) 30);
                        break;

                    case 4:
                        // Places the map cursor on the current scene before the map screen first
                        // draws.
                        locateCursor();
                        MainCanvas.setState((byte) 35);
                        break;

                    case 5:
                        // Claimable rewards are recomputed so the achievement tabs show the
                        // current state.
                        Achievement.refreshClaimable();
                        selected = 0;
                        scrollTop = 0;
                        MainCanvas.setState((byte) 38);
                        break;

                    case 6:
                        cursorPos = 0;
                        // The opening left animReverse set; the save list reads it as a save run.
                        animReverse = false;
                        MainCanvas.setState((byte) 29);
                        break;
                }
                break;
            case -2:
                // Wraps at both ends: with seven rows, down from 6 gives 0 and up from 0 gives (0
                // + 7 - 1) % 7 = 6.
                selectedIndex = (selectedIndex + 1) % menuCount;
                break;
            case -1:
                selectedIndex = (selectedIndex + menuCount - 1) % menuCount;
                break;
            case -7:
                // Back restarts the animation as a slide-out; drawPauseMenu leaves the menu when
                // it ends.
                animReverse = false;
                animStep = 0;
                break;
        }
    }

    /**
     * Paints the payment menu: one row per label, 25 pixels apart, with the cursor row in white on
     * a coloured outline and a cursor marker beside it.
     */
    static void drawMenuItems() {
        int x = MapView.viewX + offsetX;
        int y = MapView.viewY + offsetY;
        drawFrame(x, y, 10000);
        int labelX = x + 88 - 85;
        int textX = x + 88;
        int rowTop = y + 50;
        for (int i = 0; i < menuLabels.length; i++) {
            // Row 4 is hidden while Config.flags[10] is 0, which matches the shorter wrap in
            // onMenuKey.
            if (Config.flags[10] == 0 && i == 4)
                continue;
            // The extra marker is drawn for row 1 or row 4 only when the matching
            // SmsPaymentScreen.sentCount slot, 1 or 5, is zero or less.
            if (i == 1 && SmsPaymentScreen.sentCount[1] <= 0 || i == 4 && SmsPaymentScreen.sentCount[5] <= 0) {
                Painter.drawImage(11, 0x37, x + 125, rowTop + 25 * i, (byte) 0, (byte) 0, 10000);
            }
            // Unselected rows are drawn in 0xff0000 for row 0 and 0x561202 for the rest.
            if (i == menuSelection) {
                Painter.drawText(menuLabels[i], textX, rowTop + 9 + 25 * i, (byte) 4, 0xffffff, 0x7aba,
                        10000);
                drawWaveOffset(x + 130, rowTop + 25 * i - 8, 10000);
            } else
                Painter.drawText(menuLabels[i], textX, rowTop + 9 + 25 * i, (byte) 4, i == 0 ? 0xff0000 : 0x561202,
                        10000);
        }
        drawTopBar(x, y, 10000);
        drawScrollArrows(true, true);
    }

    /**
     * Keys for the payment menu. Confirm acts on the row, up and down wrap over the visible rows,
     * and back returns to state 7 with stateTicks 2.
     */
    static void onMenuKey(int pressedKey) {
        int menuCount = menuLabels.length;
        // With row 4 hidden, the wrap uses four rows, so the cursor can never land on it.
        if (Config.flags[10] == 0)
            menuCount = menuLabels.length - 1;
        switch (pressedKey) {
            case -6:
            case -5:
                switch (menuSelection) {
                    // 随身商店
                    case 0:
                        // These are the item ids offered by the portable shop; 150 is passed
                        // through to openBuyList along with them.
                        short[] shopItemIds = new short[] { 0, 1, 2, 3, 4, 5, 6, 7, 9, 21, 0x468 };
                        openBuyList(shopItemIds, 150);
                        break;

                    // 双倍经验
                    case 1:
                        // Purchases 1 and 5 open only when SmsPaymentScreen.canSend allows them. Purchases
                        // 2 and 3 skip this check.
                        if (SmsPaymentScreen.canSend(1))
                            MainCanvas.instance.scene.selectEntry(1);
                        break;

                    // 连升三级
                    case 2:
                        // At level 60 or more the row only shows a message, and selectEntry(2) is
                        // not called. 60 is also the level from which drawBattleHud stops showing
                        // the kill bonus.
                        if (GameView.actors[0].level >= 60) {
                            MainCanvas.startText((new String[] { "\u7b49\u7ea7\u5df2\u8fbe\u5230\u4e0a\u9650\uff01" }));
                            break;
                        }
                        MainCanvas.instance.scene.selectEntry(2);
                        break;
                    // 购买金钱
                    case 3:
                        MainCanvas.instance.scene.selectEntry(3);
                        break;
                    // 飞行功能
                    case 4:
                        if (SmsPaymentScreen.canSend(5))
                            MainCanvas.instance.scene.selectEntry(5);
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
                MainCanvas.setState((byte) 7);
                MainCanvas.stateTicks = 2;
                break;
        }
    }

    /**
     * Paints the hero status page: level, experience and health bars with their numbers, the four
     * combat values, and the four equipment rows with icons and names.
     */
    static void drawCharacterStats() {
        int x = MapView.viewX + offsetX;
        int y = MapView.viewY + offsetY;
        drawFrame(x, y, 10000); // 边框

        drawButtonLabel(1, x + 53, y);

        Fighter player = GameView.actors[0];

        // 主体信息
        Painter.drawImage(0x0b, 2, x + 12, y + 22, (byte) 0, (byte) 0, 10000);
        Painter.drawImage(0x0b, 52, x + 18, y + 24, (byte) 0, (byte) 0, 10000);

        // 级别数值
        Painter.drawImage(0x0b, 0x2e, x + 28, y + 38, (byte) 0, (byte) 0, 10000);
        Painter.drawNumber(player.level, 0x0b, 0x1c, x + 49, y + 42, 10, noneIndex - 2, (byte) 4, 10000);
        // 经验槽
        Painter.drawImage(0x0b, 4, x + 65, y + 21, (byte) 0, (byte) 0, 10000); // exp label
        Painter.drawImageCell(0x0b, 0x1a, x + 66, y + 21, 1, 2, 0, 1, (byte) 0, (byte) 0, 10000); // exp始
        Painter.drawImageRegion(0x0b, 0x18, x + 86, y + 22, 0, 12, 58, 6, (byte) 0, (byte) 0, 10000); // exp底
        // The guard on expNeeded avoids dividing by zero. The fill is 56 pixels at most, for example
        // exp 30 of 120 gives 56 * 30 / 120 = 14. Multiplying before dividing keeps the precision
        // that integer division would otherwise drop.
        if (player.expNeeded != 0)
            Painter.drawImageRegion(0x0b, 0x18, x + 86 + 1, y + 22 + 1, 1, 1, 56 * player.exp / player.expNeeded, 4,
                    (byte) 0, (byte) 0, 10000); // exp
        // The current value and the total are drawn at x + 115 and x + 120, with a tile from the
        // digit sheet between them.
        Painter.drawNumber(player.exp, 11, 28, x + 115, y + 25, 10, -1, (byte) 6, 10000); // exp num
        Painter.drawImageRegion(11, 28, x + 115 - 2, y + 25, 90, 0, 9, 8, (byte) 0, (byte) 0, 10000); // for
                                                                                                        // slash
        Painter.drawNumber(player.expNeeded, 11, 28, x + 115 + 5, y + 25, 10, -2, (byte) 0, 10000); // exp total

        // hp
        Painter.drawImage(0x0b, 4, x + 65, y + 36, (byte) 0, (byte) 0, 10000);
        Painter.drawImageCell(0x0b, 0x1a, x + 66, y + 36, 1, 2, 0, 0, (byte) 0, (byte) 0, 10000);
        Painter.drawImageRegion(0x0b, 0x18, x + 86, y + 37, 0, 12, 58, 6, (byte) 0, (byte) 0, 10000);
        // Same guard and 56-pixel scale as the experience bar; for example, 75 of 300 health fills
        // 56 * 75 / 300 = 14 pixels.
        if (player.maxHp != 0)
            Painter.drawImageRegion(0x0b, 0x18, x + 87, y + 38, 1, 7, 56 * player.hp / player.maxHp, 4, (byte) 0,
                    (byte) 0, 10000);
        Painter.drawNumber(player.hp, 11, 28, x + 115, y + 40, 10, -1, (byte) 6, 10000);
        Painter.drawImageRegion(11, 28, x + 115 - 2, y + 40, 90, 0, 9, 8, (byte) 0, (byte) 0, 10000);
        Painter.drawNumber(player.maxHp, 11, 28, x + 115 + 5, y + 40, 10, -2, (byte) 0, 10000);

        // 属性
        // 攻击（标签格 0-3 与 drawStatGrid 同序：攻击、防御、暴击、回避；数值含增益）
        Painter.drawImage(11, 3, x + 22, y + 53, (byte) 0, (byte) 0, 10000); // 攻击label
        Painter.drawImageCell(0x0b, 0x1b, x + 22, y + 53, 1, 4, 0, 0, (byte) 0, (byte) 0, 10000);
        Painter.drawNumber(player.getAttack(), 0x0b, 0x1c, x + 70, y + 61, 10, -1, (byte) 4, 10000); // 攻击数值
        drawHorizontalTiles(x + 54, y + 66, 4); // 攻击槽
        // 暴击
        Painter.drawImage(0x0b, 3, x + 91, y + 53, (byte) 0, (byte) 0, 10000);
        Painter.drawImageCell(0x0b, 0x1b, x + 91, y + 53, 1, 4, 0, 2, (byte) 0, (byte) 0, 10000);
        Painter.drawNumber(player.critPercent, 0x0b, 0x1c, x + 138, y + 61, 10, -1, (byte) 4, 10000);
        drawHorizontalTiles(x + 123, y + 66, 4);

        // 防御
        Painter.drawImage(0x0b, 3, x + 22, y + 70, (byte) 0, (byte) 0, 10000);
        Painter.drawImageCell(0x0b, 0x1b, x + 22, y + 70, 1, 4, 0, 1, (byte) 0, (byte) 0, 10000);
        Painter.drawNumber(player.getDefense(), 0x0b, 0x1c, x + 70, y + 77, 10, -1, (byte) 4, 10000);
        drawHorizontalTiles(x + 54, y + 82, 4);
        // 回避
        Painter.drawImage(0x0b, 3, x + 91, y + 69, (byte) 0, (byte) 0, 10000);
        Painter.drawImageCell(0x0b, 0x1b, x + 91, y + 69, 1, 4, 0, 3, (byte) 0, (byte) 0, 10000);
        Painter.drawNumber(player.dodge, 0x0b, 0x1c, x + 138, y + 77, 10, -1, (byte) 4, 10000);
        drawHorizontalTiles(x + 123, y + 82, 4);

        // 装备框
        Painter.drawRoundRect(x + 20, y + 89, 135, 97, 4, 4, true, (byte) 0, borderColorLight, 10000);
        // Four equipment rows 22 pixels apart. An empty slot shows only its frame and separator.
        for (int i = 0; i < 4; ++i) {
            Painter.drawImageCell(0x0b, 1, x + 23, y + 94 + 22 * i, 3, 1, 1, 0, (byte) 0, (byte) 0, 10000);
            drawHorizontalTiles(x + 44, y + 113 + 22 * i, 12);
            if (player.equips[i] == null)
                continue;
            // equips[i][1] holds an equipment id, which GameView.indexOf maps to a position in
            // GameView.equipments.
            Sprite wornEquip = GameView.equipments[GameView.indexOf(player.equips[i][1])];
            // The name colour comes from the same mark character that starts the equipment's
            // description line.
            int color = Painter.markColor(getMarkChar(wornEquip));
            drawGridItem(x + 25, y + 96 + 22 * i, wornEquip.iconId, 10000);
            Painter.drawText(wornEquip.name, x + 45, y + 104 + 22 * i, (byte) 1, color, 10000);
        }
        drawGoldLabel();
        drawTopBar(x, y, 10000);
        drawScrollArrows(false, true);
    }

    /**
     * Back returns to state 3; every other key is ignored.
     */
    static void onCancelKey(int pressedKey) {
        switch (pressedKey) {
            case -7:
                MainCanvas.setState((byte) 3);
                break;
            default:
                break;
        }
    }

    /**
     * Row of PakLoader.bodyMotions that handleKey searches to find an equipment's slot.
     */
    static int slotTableIndex;

    /**
     * Paint the item and equipment screen: equipment slots on top, the item grid, the hero and the description box.
     */
    static void drawPanel() {
        int baseX = offsetX + MapView.viewX;
        int baseY = offsetY + MapView.viewY;
        final Fighter hero = GameView.actors[0];
        // Outer frame + title
        drawFrame(baseX, baseY, 10000);
        drawButtonLabel(0, baseX + 53, baseY);
        // With a full set, an overlay animates across the top of the panel. MainCanvas.globalTick
        // / 2 % 3 picks one of three frames, and each frame holds for two ticks.
        if (hero.setBonus) {
            // Source regions {x, y, width, height} in image 25. Frame 0 uses row 0 twice, frame 1
            // uses rows 1, 2 and 1 again, and frame 2 uses rows 3, 4 and 3 again.
            byte[][] DIAMOND_DOTS = {
                {0, 0, 74, 36},
                {0, 36, 39, 35},
                {40, 36, 50, 35},
                {0, 72, 38, 31},
                {39, 72, 52, 31}
            };
            // The frame index repeats every six ticks.
            switch (MainCanvas.globalTick / 2 % 3) {
            case 0:
                Painter.drawImageRegion(11, 25, baseX + 15, baseY + 18, DIAMOND_DOTS[0],
                    (byte) 0, (byte) 0, 10000);
                Painter.drawImageRegion(11, 25, baseX + 15 + 74, baseY + 18, DIAMOND_DOTS[0],
                    (byte) 0, (byte) 1, 10000);
                break;
            case 1:
                Painter.drawImageRegion(11, 25, baseX + 25, baseY + 18,
                    DIAMOND_DOTS[1], (byte) 0, (byte) 0, 10000);
                Painter.drawImageRegion(11, 25, baseX + 25 + 39, baseY + 18,
                    DIAMOND_DOTS[2], (byte) 0, (byte) 0, 10000);
                Painter.drawImageRegion(11, 25, baseX + 25 + 89, baseY + 18,
                    DIAMOND_DOTS[1], (byte) 0, (byte) 1, 10000);
                break;
            case 2:
                Painter.drawImageRegion(11, 25, baseX + 25, baseY + 21, DIAMOND_DOTS[3],
                    (byte) 0, (byte) 0, 10000);
                Painter.drawImageRegion(11, 25, baseX + 25 + 38, baseY + 21,
                    DIAMOND_DOTS[4], (byte) 0, (byte) 0, 10000);
                Painter.drawImageRegion(11, 25, baseX + 25 + 90, baseY + 21, DIAMOND_DOTS[3],
                    (byte) 0, (byte) 1, 10000);
                break;
            }
        }
        // The 4 equipment slots
        for (int slot = 0; slot < 4; slot++) {
            // Equipment slots are 31 pixels apart. With a full set, each slot gets an outline that
            // alternates white and red every two ticks.
            Painter.drawImageCell(11, 1, baseX + 34 + 31 * slot, baseY + 23,
                3, 1, 1, 0, (byte) 0, (byte) 0, 10000);
            if (hero.equips[slot] != null)
                drawGridItem(baseX + 36 + 31 * slot, baseY + 25,
                    GameView.equipments[GameView.indexOf(hero.equips[slot][1])].iconId,
                    10000);
            if (hero.setBonus) Painter.drawRoundRect(baseX + 35 + 31 * slot, baseY + 24, 16, 16,
                2, 2, false, (byte) 0,
                MainCanvas.globalTick / 2 % 2 == 0 ? 0xffffff : 0xff0000, 10000);
        }
        // Item grid background
        Painter.drawRoundRect(baseX + 16, baseY + 46, 91, 64, 4, 4, true, (byte) 0, borderColorLight,
            10000);
        Painter.drawRoundRect(baseX + 16, baseY + 46, 91, 64, 4, 4, false, (byte) 0, borderColorDark,
            10000);
        // Item/equip cells (4×3)
        for (int slot = 0; slot < 12; slot++) {
            // Twelve cells, four per row, show inventory entries from scrollTop on. Cell n sits at
            // column n % 4 and row n / 4, so cell 6 is column 2, row 1: 40 pixels right of and 20
            // below the first cell.
            Painter.drawImageCell(11, 1, baseX + 19 + 20 * (slot % 4), baseY + 49 + 20 * (slot / 4),
                3, 1, 2, 0, (byte) 0, (byte) 0, 10000);
            if (scrollTop + slot < GameView.slots.size()) {
                short[] entry = (short[]) GameView.slots.elementAt(slot + scrollTop);
                IconDef item = GameView.itemOf(entry);
                drawGridItem(baseX + 21 + 20 * (slot % 4), baseY + 51 + 20 * (slot / 4),
                    item.iconId, 10000);
                Painter.drawNumber(entry[2], 11, 59, baseX + 36 + 20 * (slot % 4),
                    baseY + 66 + 20 * (slot / 4), 10, 0, (byte) 8, 10000);
            }
        }
        // Vertical scroll bar
        drawVerticalScrollBar(baseX + 104, baseY + 50, 58, 3, (GameView.slots.size() + 3) / 4,
            selected >= 0 ? selected / 4 : 0, 10000);
        // The scroll bar above counts rows rounded up, (9 + 3) / 4 = 3 for nine entries, with
        // three visible, so it stays hidden until a fourth row exists. A negative selected is an
        // equipment slot: -1 - selected gives slot 0 .. 3, so -3 puts the marker over slot 2.
        if (selected >= 0) {
            drawWaveOffset(
                baseX + 30 + selected % 4 * 20,
                baseY + 40 + (selected - scrollTop) / 4 * 20, 10000);
        } else {
            drawWaveOffset(baseX + 45 + 31 * (-1 - selected), baseY + 15,
                10000);
        }
        // Filled black ellipse
        Painter.drawArc(baseX + 127, baseY + 92, 16, 8, 0, 360, true, (byte) 0, 0,
            10000);
        // Hero (animated)
        Painter.drawParts(hero.partImages, PakLoader.roleFrames, PakLoader.roleClips,
            baseX + 105, baseY + 100 + MainCanvas.globalTick / 2 % 3,
            MainCanvas.globalTick / 2 % 3, false, (byte) 2, 10000);
        drawHorizontalTiles(baseX + 22, baseY + 115, 15);
        // Item description panel
        Painter.drawRoundRect(baseX + 21, baseY + 121, 134, 67, 4, 4, true, (byte) 0, 0x966C48,
            10000);
        drawTextBox(baseX + 21, baseY + 121, 134, 67);
        drawTopBar(baseX, baseY, 10000);
        drawScrollArrows(true, true);
        // Drawn last so that the dialog covers the panel.
        if (confirmOpen) {
            drawMessageBox("确认使用？", new String[]{ "是","否" }, 10000);
        }
    }

    /**
     * Handle a key on the item/equipment screen: the use-confirmation dialog when it is open, else cursor movement over the equipment slots and the item grid, unequipping, using and equipping items (with a level check), and leaving the screen.
     */
    static void handleKey(int key) {
        // Inventory entry count. Cells at or past it are empty but can still hold the cursor.
        int count = GameView.slots.size();

        if (confirmOpen) {
            switch (key) {
            case -1:
            case -2:
                // Up and down toggle between the two options, 0 and 1.
                confirmChoice = (byte) (confirmChoice == 0 ? 1 : 0);
                return;
            case -5:
            case -6:
                // Only option 0 uses the item on the hero. The description is then rebuilt from
                // the entry now under the cursor.
                if (confirmChoice == 0) {
                    //选择“是”
                    short[] itemId = (short[]) GameView.slots.elementAt(selected);
                    GameView.useItem(itemId, GameView.actors[0]);
                    updateDescription();
                }

                confirmOpen = false;
                return;
            default:
                return;
            case -7:
                confirmOpen = false;
                return;
            }
        } else {
            switch (key) {
            case -7: // back
                MainCanvas.setState((byte) 3);
                break;
            case -1: // up
                // Up from a lower grid row moves one row and snaps scrollTop to the row start when
                // the cursor leaves the view, e.g. 8 with scrollTop 8 becomes 4 with scrollTop 4.
                // From the top row the cursor moves onto the first equipment slot, -1.
                if (selected > 3) {
                    selected -= 4;
                    if (selected < scrollTop) {
                        scrollTop = selected / 4 * 4;
                    }
                } else if (selected >= 0 && selected <= 3) {
                    selected = -1;
                }

                updateDescription();
                break;
            case -2: // down
                // Down from an equipment slot lands on cell 0. In the grid, the limit max((count -
                // 1) / 4 * 4, 8) lets the cursor reach the row of the last entry and always the
                // first three rows; for 10 entries it stops once selected is 8 or more. The view
                // then scrolls so the cursor row is the third visible row.
                if (selected < 0) {
                    selected = 0;
                } else if (selected < Math.max((count - 1) / 4 * 4, 8)) {
                    selected += 4;
                    if (selected >= scrollTop + 8) {
                        scrollTop = (selected - 8) / 4 * 4;
                    }
                }

                updateDescription();
                break;
            case -3: // left
                if (selected >= 0) {
                    // Left wraps within the row as row start + (column + 3) % 4, so 4 goes to 7
                    // and 5 goes to 4.
                    selected = selected / 4 * 4 + (selected + 3) % 4;
                } else {
                    // On the equipment slots, left runs -4, -3, -2, -1 and wraps from -1 to -4;
                    // right, below, runs the other way.
                    selected = selected + 1 < 0 ? selected + 1 : -4;
                }

                updateDescription();
                break;
            case -4: // right
                if (selected >= 0) {
                    selected = selected / 4 * 4 + (selected + 1) % 4;
                } else {
                    selected = selected - 1 >= -4 ? selected - 1 : -1;
                }

                updateDescription();
                break;
            case -5:
            case -6:
                // Empty cells do nothing. The equipment slots pass this test because they are
                // negative.
                if (selected >= count) return;

                Fighter who = GameView.actors[0];
                // Negative selection means an equipment slot: -1 .. -4
                if (selected < 0) {
                    // An empty slot is ignored without a message.
                    if (who.equips[(-selected) - 1] != null) {
                        GameView.unequipSlot(who, (-selected) - 1);
                        MainCanvas.startText(new String[]{"已卸下！"});
                        updateDescription();
                    }

                    return;
                }

                short[] entry = (short[]) GameView.slots.elementAt(selected);
                byte type = GameView.kindOf(entry[1]);
                short index = GameView.indexOf(entry[1]);
                // Kind 0 items open the confirmation only when GameView.isUsable allows it; kind 1
                // entries are equipped right away once the level check passes.
                if (type == 0) {
                    if (GameView.isUsable(entry)) {
                        confirmOpen = true;
                        confirmChoice = 0;
                    }
                } else if (type == 1) {
                    byte position = GameView.equipments[index].direction;
                    if (GameView.equipments[index].level > who.level) {
                        MainCanvas.startText(new String[]{"等级不足！"});
                        return;
                    }

                    // Finds the row of PakLoader.bodyMotions[slotTableIndex] that lists the
                    // equipment's direction value; that row number is the slot to fill. Both loops
                    // stop at the first match. With no match pos stays -1 and nothing is equipped.
                    byte pos = -1;
                    for (byte i = 0; i < PakLoader.bodyMotions[slotTableIndex].length;
                        i++) {
                        for (byte j = 0;
                            j < PakLoader.bodyMotions[slotTableIndex][i].length; j++) {
                            if (PakLoader.bodyMotions[slotTableIndex][i][j] == position) {
                                pos = i;
                                break;
                            }
                        }

                        if (pos != -1) {
                            break;
                        }
                    }

                    // The message is chosen after equipping, so it reports a set completed by this
                    // very item.
                    if (pos != -1 && GameView.equipSlot(who, pos, selected)) {
                        if (who.setBonus) MainCanvas.startText(
                            new String[]{"套装集齐(装备效果提升)"});
                        else MainCanvas.startText(new String[]{"已装备"});
                    }

                    // Runs even when equipping failed, so the description always matches the
                    // cursor.
                    updateDescription();
                }
                break;
            default:
                return;
            }
        }
    }

    /**
     * Rebuild the description of the current selection: the equipped item when the cursor is on an equipment slot, else the selected inventory entry; null when there is nothing.
     */
    static void updateDescription() {
        description = null;
        if (selected < 0) {
            // Equipment slots keep their id at [1]. packKey(1, id) makes it an equipment key, so
            // describeItem can read a {0, key, 1} entry like an inventory one.
            if (GameView.actors[0].equips[(-selected) - 1] != null) {
                short packed = GameView.packKey(1,
                    GameView.actors[0].equips[(-selected) - 1][1]);
                description = describeItem(new short[]{0, packed, 1});
            }
        } else if (selected < GameView.slots.size()) {
            description = describeItem((short[]) GameView.slots.elementAt(selected));
        }
    }

    /**
     * Describes the entry under the shop or forge cursor, or clears the box when the cursor is on
     * an empty cell.
     */
    static void updateSortedDescription() {
        if (selected < cellHits.length) {
            description = describeItem(
                (short[]) items.elementAt(cellHits[selected]));
        } else {
            description = null;
        }
    }

    /**
     * Load the text rows for the selected entry, or clear them when the list is empty.
     */
    private static void updateTaskDescription() {
        // With an empty list both rows are cleared; drawCharTextBox checks glyphRows[0] and then
        // draws nothing.
        if (cellHits.length > 0) {
            loadTaskText((short[]) items.elementAt(cellHits[selected]));
        } else {
            glyphRows[0] = null;
            glyphRows[1] = null;
        }
    }

    /**
     * Build the description lines of an inventory entry. Looks up the category (0 = consumable item, 1 = equipment) and describes it from the item or equipment table.
     */
    static String[] describeItem(short[] entry) {
        byte type = GameView.kindOf(entry[1]);
        short index = GameView.indexOf(entry[1]);
        switch (type) {
        case 0:
            return buildItemLines(GameView.items[index]);
        case 1:
            return describeEquip(GameView.equipments[index]);
        // Other kinds give null, which drawTextBox treats as no text.
        default:
            return null;
        }
    }

    /**
     * Format the item description: a name line, then the wrapped text of scope prefix + effect label + effect value.
     */
    private static String[] buildItemLines(StatusEffect item) {
        // The effect sentence is built from three parts and wrapped as one string. For example, an
        // item with duration 0, frameCount 3, damage 50 and range 0 gives 全体 + 恢复 + 50%的生命.
        String effectLine = getItemScope(item) + getEffectLabel(item) + getItemEffect(item);
        String[] lines = MainCanvas.wrapText(effectLine, boxCharsPerLine);
        String[] result = new String[lines.length + 1];
        // The name line is marked D, so drawScrollingMenu colours it with mark D.
        result[0] = "#D" + item.name;
        for (int idx = 0; idx < lines.length; idx++) {
            result[idx + 1] = lines[idx];
        }

        return result;
    }

    /**
     * Return the effect label for the item's type.
     */
    private static String getEffectLabel(StatusEffect item) {
        // duration acts as the item type here; type 9 and types above 14 have no label.
        switch (item.duration) {
        case 0:
        case 1:
        case 2:
            return "恢复";
        case 3:
            return "解除所有不良状态";
        case 4:
            return "复活并恢复";
        case 5:
            return "提升";
        case 6:
            return "有效时间内不会被敌人追赶";
        case 7:
            return "附加物，提高某些属性";
        case 8:
            return "使用后立即回到城镇";
        case 10:
            return "使用后学会技能";
        case 11:
            return "战斗中可以施放";
        case 12:
            return "使用后怒气回满";
        case 13:
            return "锻造装备所需的原料";
        case 14:
            return "可以打开上锁的宝箱";
        default:
            return "";
        }
    }

    /**
     * Return the scope prefix 全体 for restoring items whose target value is 3.
     */
    private static String getItemScope(StatusEffect item) {
        if (item.duration == 0 || item.duration == 1 || item.duration == 2) {
            if (item.frameCount == 3) {
                return "全体";
            }
        }

        return "";
    }

    /**
     * Return effect value string for item type specific details (hp/mp restore, stat changes, skill text).
     */
    private static String getItemEffect(StatusEffect item) {
        short value = item.damage;
        short secondary = item.range;
        byte extra = item.level;
        switch (item.duration) {
        case 0:
        case 1:
            // Types 0 and 1 join a percentage and a flat amount, leaving out any part that is not
            // positive. Damage 30 with range 100 gives 30%+100, and damage 0 with range 200 gives
            // 200; 的 and the resource name follow.
            return (value > 0 ? value + "%" + (secondary > 0 ? "+" : "") : "")
                + (secondary > 0 ? "" + secondary : "")
                + "的"
                + (item.duration == 0 ? "生命" : "法力");
        case 2:
            return value + "%的生命和" + secondary + "的法力";
        case 4:
            return value + "%的生命";
        case 5:
            // Type 5 raises a stat: range is the amount, and damage picks the stat name through
            // getStatName.
            return "" + secondary + "点" + getStatName(value);
        case 10:
            // Types 10 and 11 name the skill at GameView.skills[level].
            return GameView.skills[extra].name;
        case 11:
            return GameView.skills[extra].name;
        default:
            return "";
        }
    }

    /**
     * Return stat name for value index 0=生命上限, 1=法力上限, 2=攻击, 3=防御.
     */
    private static String getStatName(int stat) {
        String[] names = new String[]{"生命上限", "法力上限", "攻击", "防御"};
        // Indexes outside 0 .. 3 give an empty name.
        if (stat >= 0 && stat < names.length) {
            return names[stat];
        }

        return "";
    }

    /**
     * Return the mark character put before an equipment's name line.
     */
    static char getMarkChar(Sprite equip) {
        int markChar = 'D';
        if (equip == GameView.equipments[0] || equip == GameView.equipments[41]
            || equip == GameView.equipments[62]
            || equip == GameView.equipments[83]) {
            markChar = 'F';
        } else if (equip.name.endsWith("+1")) {
            markChar = 'H';
        } else if (equip.name.endsWith("+2")) {
            markChar = 'I';
        } else if (equip.name.endsWith("+3")) {
            markChar = 'J';
        }

        return (char) markChar;
    }

    /**
     * Build the description text lines for an equipment item: marked name, required level, attack and defence bonuses and extra effects. Bonuses show raised by 10% when the hero's set is complete and an equipment slot is selected.
     */
    static String[] describeEquip(Sprite equip) {
        Vector lines = new Vector();
        lines.addElement("#" + getMarkChar(equip) + equip.name);
        lines.addElement("等级：" + equip.level);
        // Boosted figures apply only while a full set is worn and the cursor is on an equipment
        // slot. They use integer maths, so attack 25 shows 25 * 11 / 10 = 27, and the boosted
        // lines are marked B.
        boolean hl = GameView.actors[0].setBonus && selected < 0;
        if (equip.attack != 0) {
            lines.addElement(hl ? "#B攻击+" + equip.attack * 11 / 10 : "攻击+" + equip.attack);
        }

        if (equip.defense != 0) {
            lines.addElement(hl ? "#B防御+" + equip.defense * 11 / 10 : "防御+" + equip.defense);
        }

        // Each frameData row is one extra effect {type, percent, flat}, turned into a line by
        // describeEffect.
        if (equip.frameData != null) {
            for (int idx = 0; idx < equip.frameData.length; idx++) {
                lines.addElement(describeEffect(equip.frameData[idx]));
            }
        }

        String[] result = new String[lines.size()];
        for (int idx = 0; idx < result.length; idx++) {
            result[idx] = (String) lines.elementAt(idx);
        }

        return result;
    }

    /**
     * Convert an equipment effect [type, percent, flat value] to display text.
     */
    private static String describeEffect(short[] effect) {
        String[] effectNames = new String[]{
            "回魔",
            "闪避",
            "暴击",
            "掉宝率增加",
            "灼烧",
            "击晕",
            "吸血",
            "法力",
            "生命",
            "怒气获得",
            "必杀威力"
        };
        // Types outside the name table give an empty line. Type 3 shows its name alone; the others
        // append + and then the percent and the flat value, each only when non-zero. For example,
        // {1, 5, 0} gives the type 1 name followed by +5%, and {6, 0, 20} with the set boost gives
        // +22.
        if (effect[0] >= 0 && effect[0] < effectNames.length) {
            if (effect[0] == 3) {
                return effectNames[effect[0]];
            } else {
                boolean hl = GameView.actors[0].setBonus && selected < 0;
                return hl ? "#B" + effectNames[effect[0]] + "+" + (effect[1] == 0
                    ? ""
                    : effect[1] * 11 / 10 + "%")
                        + (effect[2] == 0 ? "" : effect[2] * 11 / 10 + "")
                    : effectNames[effect[0]]
                        + "+"
                        + (effect[1] == 0 ? "" : effect[1] + "%")
                        + (effect[2] == 0 ? "" : effect[2] + "");
            }
        }

        return "";
    }

    /**
     * Fill glyphRows from the event table row named by the entry.
     */
    static void loadTaskText(short[] entry) {
        // Column 1 of EventList.taskStrings is the task text; column 0 is the name drawn in the
        // list.
        short skillId = entry[1];
        splitMarkedText(EventList.taskStrings[skillId][1], glyphRows);
    }

    /**
     * Build the description of the selected active (tab 0) or passive (tab 1) skill, filling in the \per, \num and \mp placeholders.
     */
    static void updateTooltip() {
        switch (skillTab) {
        case 0: {
            // Skill rows are {skill id, level index, owned flag}. The level index picks the figure
            // from each per-level table.
            short[] entry = GameView.actors[0].skillTable[selected];
            String text = new String(GameView.skills[entry[0]].description);
            int value = 0;
            // Each placeholder is replaced once, at its first occurrence. \per becomes the
            // percentage followed by %, and \num and \mp become bare numbers.
            int val = text.indexOf("\\per");
            if (val >= 0) {
                value = GameView.skills[entry[0]].percentScales[entry[1]];
                text = text.substring(0, val) + value + "%"
                    + text.substring(val + 4);
            }

            val = text.indexOf("\\num");
            if (val >= 0) {
                value = GameView.skills[entry[0]].flatBonuses[entry[1]];
                text = text.substring(0, val) + value + text.substring(val + 4);
            }

            val = text.indexOf("\\mp");
            if (val >= 0) {
                value = GameView.skills[entry[0]].manaCosts[entry[1]];
                text = text.substring(0, val) + value + text.substring(val + 3);
            }

            description = MainCanvas.wrapText(text, 4);
            break;
        }
        case 1: {
            short[] entry = GameView.actors[0].passiveTable[selected];
            // Passive value = base [2] + growth [3] * level index. For example, base 5 and growth
            // 3 at index 2 give 11, and both placeholders receive that value.
            int value = PakLoader.passiveSkillData[entry[0]][2]
                + PakLoader.passiveSkillData[entry[0]][3] * entry[1];
            String text = new String(PakLoader.passiveSkillLabels[entry[0]]);
            int val = text.indexOf("\\per");
            // For passives a placeholder at position 0 is left as it is, because the test is > 0
            // rather than >= 0.
            if (val > 0) {
                text = text.substring(0, val) + value + "%"
                    + text.substring(val + 4);
            }

            val = text.indexOf("\\num");
            if (val > 0) {
                text = text.substring(0, val) + value + text.substring(val + 4);
            }

            description = MainCanvas.wrapText(text, 4);
            break;
        }
        }
    }

    /**
     * Word-wrap the text, append the lines to the vector and return all of the vector's lines as a string array.
     */
    private static String[] appendWrapped(Vector vector, String text) {
        // The returned array holds everything in the vector, earlier lines included, not only the
        // newly wrapped ones; the wrap width is 4.
        String[] wrapped = MainCanvas.wrapText(text, 4);

        for (int i = 0; i < wrapped.length; i++) {
            vector.addElement(wrapped[i]);
        }
        wrapped = null;
        String[] result = new String[vector.size()];
        vector.copyInto(result);
        vector = null;
        return result;
    }

    /**
     * Repaint the item and equipment screen.
     */
    static void refresh() {
        drawPanel();
    }

    /**
     * Handle a key: BACK (-7) switches the canvas to state 32.
     */
    static void handleKeyExtra(int key) {
        switch (key) {
        case -7:
            MainCanvas.setState((byte) 32);
            return;
        default:
            return;
        }
    }

    /**
     * Show detailed description text for the currently focused equip slot.
     */
    private static void updateSlotDescription() {
        // columnX selects the slot, and the stored equipment row is passed to describeItem as it
        // is.
        short[] entry = GameView.actors[0].equips[columnX];
        if (entry == null) {
            description = null;
        } else {
            description = describeItem(entry);
        }
    }

    /**
     * Draw the menu frame and the title label 3.
     */
    static void redrawAll() {
        final int x = offsetX + MapView.viewX, y = offsetY + MapView.viewY;
        drawFrame(x, y, 10000);
        drawButtonLabel(3, x + 53, y);
    }

    /**
     * Handle a key: BACK (-7) switches the canvas to state 3.
     */
    static void handleKeyBack(int key) {
        switch (key) {
        case -7:
            MainCanvas.setState((byte) 3);
            return;
        default:
            return;
        }
    }

    static byte[] modules;

    static int difficultyId;

    /**
     * Pixel offset shared by drawScrollingMenu and drawScrollingText. After a wrap it is negative,
     * which places the first line below the box top.
     */
    static int autoScrollY;

    /**
     * Paints the task list: two page tabs, four visible rows with a scroll bar, and the text of
     * the selected task below them.
     */
    static void drawItemList() {
        int viewX = MapView.viewX + offsetX;
        int viewY = MapView.viewY + offsetY;
        drawFrame(viewX, viewY, 10000);
        drawButtonLabel(3, viewX + 53, viewY);
        Painter.drawRoundRect(viewX + 21, viewY + 41, 134, 87, 4, 4, true, (byte) 0, borderColorLight, 10000);
        Painter.drawRoundRect(viewX + 21, viewY + 41, 134, 87, 4, 4, false, (byte) 0, borderColorDark, 10000);
        // The tab of the current page gets the raised box, and its label cell comes from image 22
        // while the other tab's label comes from image 23.
        if (pageIndex == 0) {
            Painter.drawRoundRect(viewX + 29, viewY + 24, 58, 17, 4, 4, true, (byte) 0, borderColorLight, 10000);
            Painter.drawRoundRect(viewX + 29, viewY + 24, 58, 17, 4, 4, false, (byte) 0, borderColorDark, 10000);
            Painter.drawImageCell(11, 22, viewX + 33, viewY + 27, 1, 2, 0, 0, (byte) 0, (byte) 0, 10000);
            Painter.drawImageCell(11, 23, viewX + 93, viewY + 27, 1, 2, 0, 1, (byte) 0, (byte) 0, 10000);
            // A one-pixel line in the box colour joins the active tab to the list box.
            Painter.drawRect(viewX + 30, viewY + 41, 57, 1, true, (byte) 0, borderColorLight, 10000);
        } else {
            Painter.drawRoundRect(viewX + 88, viewY + 24, 58, 17, 4, 4, true, (byte) 0, borderColorLight, 10000);
            Painter.drawRoundRect(viewX + 88, viewY + 24, 58, 17, 4, 4, false, (byte) 0, borderColorDark, 10000);
            Painter.drawImageCell(11, 23, viewX + 33, viewY + 27, 1, 2, 0, 0, (byte) 0, (byte) 0, 10000);
            Painter.drawImageCell(11, 22, viewX + 93, viewY + 27, 1, 2, 0, 1, (byte) 0, (byte) 0, 10000);
            Painter.drawRect(viewX + 89, viewY + 41, 57, 1, true, (byte) 0, borderColorLight, 10000);
        }
        int n = cellHits.length;
        // Text colour by task state 0 .. 3.
        int[] fontColors = {selectedColor, selectedColor, 6945021, 6945021};
        for (int visibleRow = 0; visibleRow < 4; visibleRow++) {
            int cellIndex = visibleRow + scrollTop;
            // The highlight bar and marker go only on the selected row, and only when that row
            // holds an entry.
            if ((visibleRow + scrollTop != selected ? (byte) 0 : 1) != 0 && cellIndex < n) {
                Painter.drawRect(viewX + 22, viewY + 43 + (visibleRow * 21), 133, 21, true, (byte) 0, 5847588, 10000);
                drawWaveOffset(viewX + 136, viewY + 35 + (visibleRow * 21), 10001);
            }
            if (cellIndex < n) {
                short[] cell = (short[]) items.elementAt(cellHits[cellIndex]);
                byte type = EventList.taskStates[cell[1]];
                Painter.drawText(EventList.taskStrings[cell[1]][0], viewX + 24, viewY + 53 + (visibleRow * 21), (byte) 1, fontColors[type], 10000);
                // Entries in state 3 get an extra image at the right of the row.
                if (type == 3) {
                    Painter.drawImage(11, 10, viewX + 112, viewY + 40 + (visibleRow * 21), (byte) 0, (byte) 0, 10000);
                }
            }
        }
        drawVerticalScrollBar(viewX + 151, viewY + 46, 79, 4, n, selected, 10000);
        drawHorizontalTiles(viewX + 23, viewY + 131, 15);
        drawCharTextBox(viewX + 21, viewY + 135, 134, 55);
        drawTopBar(viewX, viewY, 10000);
        drawScrollArrows(true, true);
    }

    /**
     * Keys for the task list: left and right change page, up and down move in the list, back
     * returns to state 3.
     */
    static void handleItemListKey(int key) {
        int taskCount = cellHits.length;
        switch (key) {
            case -7:
                MainCanvas.setState((byte) 3);
                break;
            // Right and left move between pages 0 and 1 and always reload the list, which puts the
            // cursor back on the first entry.
            case -4:
                if (pageIndex < 1) {
                    pageIndex++;
                }
                setItems(EventList.activeTasks, EventList.findTaskIndices(pageIndex), true);
                updateTaskDescription();
                break;
            case -3:
                if (pageIndex > 0) {
                    pageIndex--;
                }
                setItems(EventList.activeTasks, EventList.findTaskIndices(pageIndex), true);
                updateTaskDescription();
                break;
            case -2:
                // Down stops at the last entry and scrolls so the cursor becomes the fourth
                // visible row; selected 4 with scrollTop 0 gives scrollTop 1.
                if (selected < taskCount - 1) {
                    selected++;
                }
                if (selected >= scrollTop + 4) {
                    scrollTop = (selected - 4) + 1;
                }
                updateTaskDescription();
                break;
            case -1:
                // Up scrolls so the cursor becomes the first visible row once it leaves the view.
                if (selected > 0) {
                    selected--;
                }
                if (selected < scrollTop) {
                    scrollTop = selected;
                }
                updateTaskDescription();
                break;
            default:
                break;
        }
    }

    /**
     * Paints the system menu, with the cursor row raised.
     */
    static void drawSystemMenu() {
        int viewX = MapView.viewX + offsetX;
        int viewY = MapView.viewY + offsetY;
        drawFrame(viewX, viewY, 10000);
        drawButtonLabel(6, viewX + 53, viewY);
        // One row per buffer entry, 25 pixels apart. The cursor row uses image 39 and label sheet
        // 45; the others use image 8 twice and sheet 44. buffer[i] picks the label cell.
        for (int i = 0; i < buffer.length; i++) {
            if (i == cursorPos) {
                Painter.drawImage(11, 39, viewX + 88 + 8, viewY + 45 + (i * 25), (byte) 4, (byte) 0, 10000);
                Painter.drawImageCell(11, 45, viewX + 88, viewY + 47 + (i * 25), 1, 6, 0, buffer[i], (byte) 4, (byte) 0, 10000);
                drawWaveOffset(viewX + 120, viewY + 31 + (i * 25), 10000);
            } else {
                Painter.drawImage(11, 8, viewX + 88, viewY + 50 + (i * 25), (byte) 6, (byte) 0, 10000);
                Painter.drawImage(11, 8, viewX + 88, viewY + 50 + (i * 25), (byte) 0, (byte) 1, 10000);
                Painter.drawImageCell(11, 44, viewX + 88, viewY + 47 + (i * 25), 1, 6, 0, buffer[i], (byte) 4, (byte) 0, 10000);
            }
        }
        drawTopBar(viewX, viewY, 10000);
        drawScrollArrows(true, true);
    }

    /**
     * Keys for the system menu: confirm opens the state for the row, up and down wrap, and back
     * returns to state 3.
     */
    static void handleSystemMenuKey(int key) {
        int i = buffer.length;
        switch (key) {
            case -7:
                MainCanvas.setState((byte) 3);
                break;
            case -6:
            case -5:
                // Each row switches to its own state; only row 0 is guarded.
                switch (cursorPos) {
                    case 0:
                        // Saving is refused unless bossIndex is -1 and hasBackup is set;
                        // otherwise a message is shown instead of changing state.
                        if (bossIndex == -1 && hasBackup) {
                            MainCanvas.setState((byte) 12);
                            break;
                        }
                        MainCanvas.startText(new String[]{"现在不能存档！"});
                        break;
                    case 1:
                        MainCanvas.setState((byte) 27);
                        break;
                    case 2:
                        MainCanvas.setState((byte) 102);
                        break;
                    case 3:
                        MainCanvas.setState((byte) 4);
                        break;
                    case 4:
                        MainCanvas.setState((byte) 5);
                        break;
                    case 5:
                        MainCanvas.setState((byte) 101);
                        break;
                    default:
                        break;
                }
                break;
            case -2:
                // Both directions wrap over the six rows.
                cursorPos = (cursorPos + 1) % i;
                break;
            case -1:
                cursorPos = ((cursorPos + i) - 1) % i;
                break;
            default:
                break;
        }
    }

    static void drawMapScreen() {
        int viewX = MapView.viewX + offsetX;
        int viewY = MapView.viewY + offsetY;
        drawFrame(viewX, viewY, 10000);
        // Paints the world map screen: a framed box holding the scrolling board, a legend below
        // it, and the location name at the top when the cursor is on a location.
        drawButtonLabel(4, viewX + 53, viewY);
        Painter.drawRoundRect(viewX + 21, viewY + 25, 134, 132, 4, 4, true, (byte) 0, borderColorLight, 10000);
        Painter.drawRoundRect(viewX + 21, viewY + 25, 134, 132, 4, 4, false, (byte) 0, borderColorDark, 10000);
        drawHorizontalTiles(viewX + 23, viewY + 163, 15);
        drawHorizontalTiles(viewX + 23, viewY + 187, 15);
        // The legend pairs a swatch in the colour of the current scene's cell with a label cell,
        // and then the marker image drawCell uses with a second label cell.
        Painter.drawRect(viewX + 28, viewY + 172, 9, 9, true, (byte) 0, 29696, 10000);
        Painter.drawRect(viewX + 28, viewY + 172, 9, 9, false, (byte) 0, 16702044, 10000);
        Painter.drawImageCell(11, 14, viewX + 41, viewY + 172, 1, 2, 0, 0, (byte) 0, (byte) 0, 10000);
        Painter.drawImageRegion(11, 15, viewX + 96, viewY + 170, 27, 0, 6, 14, (byte) 0, (byte) 0, 10000);
        Painter.drawImageCell(11, 14, viewX + 104, viewY + 172, 1, 2, 0, 1, (byte) 0, (byte) 0, 10000);
        // The board is clipped to the map box while syncCursorFromIndex draws it, and then the
        // clip goes back to the whole view.
        Painter.setClip(viewX + 21, viewY + 25, 134, 132, 10000);
        syncCursorFromIndex();
        Painter.setClip(MapView.viewX, MapView.viewY, 240, 320, 10000);
        // The name strip appears only when the cursor is on a location; empty and path cells have
        // no label.
        byte index = mapGrid[cursorRow][cursorCol];
        if (index != -1 && index < 100) {
            Painter.drawRoundRect(viewX + 21, viewY + 25, 134, 20, 4, 4, true, (byte) 0, borderColorDark, 10000);
            Painter.drawText(PakLoader.labels[index], viewX + 88, viewY + 35, (byte) 4, 16244905, 10000);
        }
        drawTopBar(viewX, viewY, 10000);
        drawScrollArrows(false, true);
    }

    /**
     * Back returns to state 3; the four direction keys go to moveOnMap.
     */
    static void handleMoveKey(int key) {
        switch (key) {
            case -7:
                MainCanvas.setState((byte) 3);
                break;
            case -4:
            case -3:
            case -2:
            case -1:
                moveOnMap(key);
                break;
            default:
                break;
        }
    }

    /**
     * Moves the map cursor one cell in the key's direction and keeps going through path cells. It
     * stops on a location or on path cells 106 and 107, whose values lie outside 100 .. 105.
     */
    static void moveOnMap(int key) {
        while (true) {
            switch (key) {
                case -4:
                    // A step needs three things: the current cell's connection flag for that side,
                    // PakLoader.thumbnails[cell][1 .. 4] for up, down, left and right; a neighbour
                    // inside the grid; and a neighbour that is not empty. Without them cursorCell
                    // stays put.
                    if (PakLoader.thumbnails[mapGrid[cursorRow][cursorCol]][4] != 0 && cursorCol != mapGrid[0].length - 1 && mapGrid[cursorRow][cursorCol + 1] != -1) {
                        cursorCell++;
                    }
                    break;
                case -3:
                    if (PakLoader.thumbnails[mapGrid[cursorRow][cursorCol]][3] != 0 && cursorCol != 0 && mapGrid[cursorRow][cursorCol - 1] != -1) {
                        cursorCell--;
                    }
                    break;
                case -2:
                    if (PakLoader.thumbnails[mapGrid[cursorRow][cursorCol]][2] != 0 && cursorRow != mapGrid.length - 1 && mapGrid[cursorRow + 1][cursorCol] != -1) {
                        cursorCell += mapGrid[0].length;
                    }
                    break;
                case -1:
                    if (PakLoader.thumbnails[mapGrid[cursorRow][cursorCol]][1] != 0 && cursorRow != 0 && mapGrid[cursorRow - 1][cursorCol] != -1) {
                        cursorCell -= mapGrid[0].length;
                    }
                    break;
                default:
                    break;
            }
            cursorRow = (byte) (cursorCell / mapGrid[0].length);
            cursorCol = (byte) (cursorCell % mapGrid[0].length);
            // Locations and cells above 105 end the move; 100 and 101 keep the direction and pass
            // it on.
            if (mapGrid[cursorRow][cursorCol] < 100 || mapGrid[cursorRow][cursorCol] > 105) {
                return;
            }
            // Cells 102-105 are bends: the move goes on in the turned direction
            switch (mapGrid[cursorRow][cursorCol]) {
                // 102 turns a downward move left and any other move up; 103 turns down into right
                // and others up; 104 turns up into left and others down; 105 turns up into right
                // and others down.
                case 102:
                    key = key == -2 ? -3 : -1;
                    continue;
                case 103:
                    key = key == -2 ? -4 : -1;
                    continue;
                case 104:
                    key = key == -1 ? -3 : -2;
                    continue;
                case 105:
                    key = key == -1 ? -4 : -2;
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Finds the grid cell holding the current script's id and sets cursorCell to it.
     * cursorX/cursorY are set so that this cell's column and row land at the screen centre, with
     * columns spaced cellWidth + cellGapX apart and rows cellHeight + cellGapY apart. If no cell
     * matches, nothing changes.
     */
    static void locateCursor() {
        int delta = cellWidth + cellGapX;
        int deltaY = cellHeight + cellGapY;
        int screenCenterX = MapView.viewX + (MapView.screenWidth / 2);
        int screenCenterY = MapView.viewY + (MapView.screenHeight / 2);
        for (int i = 0; i < mapGrid.length; i++) {
            for (int mapColumn = 0; mapColumn < mapGrid[i].length; mapColumn++) {
                // The scene id goes through index() first, so scenes grouped under one location
                // find that location's cell.
                if (index(GameView.scriptId) == mapGrid[i][mapColumn]) {
                    cursorCell = (mapGrid[0].length * i) + mapColumn;
                    cursorX = screenCenterX - (mapColumn * delta);
                    cursorY = screenCenterY - (i * deltaY);
                    return;
                }
            }
        }
    }

    /**
     * Maps a scene id to the map cell that stands for it. 42 .. 45 and 72 .. 81 share cell 40, 1
     * and 3 .. 6 share 2, 47 uses 46, and any other id maps to itself; for example, 74 gives 40.
     */
    static int index(int sceneId) {
        if ((sceneId >= 42 && sceneId <= 45) || (sceneId >= 72 && sceneId <= 81)) {
            return 40;
        }
        switch (sceneId) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
                return 2;
            case 47:
                return 46;
            default:
                return sceneId;
        }
    }

    /**
     * Paints the achievements: the tab column on the left, total points below it, a four-row list
     * on the right, and in detail mode the description and points of the selected entry.
     */
    static void drawAchievementList() {
        int viewX = MapView.viewX + offsetX;
        int viewY = MapView.viewY + offsetY;
        drawFrame(viewX, viewY, 10000);
        drawButtonLabel(5, viewX + 53, viewY);
        for (int i = 0; i < achievementTabLabels.length; i++) {
            // Five tabs 21 pixels apart; the current one uses the raised cell and an extra frame
            // image.
            boolean isCurrent = i == currentTab;
            Painter.drawImageCell(11, 7, viewX + 18, viewY + 48 + (i * 21), 1, 2, 0, isCurrent ? 1 : 0, (byte) 0, (byte) 0, 10000);
            if (isCurrent) {
                Painter.drawImage(11, 38, viewX + 16, viewY + 31 + (21 * i), (byte) 0, (byte) 0, 10000);
            }
            // Tab 4's label gives way to a blinking icon on alternate two-tick periods while any
            // reward can be claimed.
            if (i == 4 && Achievement.anyClaimable && MainCanvas.globalTick / 2 % 2 == 0) {
                Painter.drawImageCell(11, 56, viewX + 16, viewY + 38 + (21 * i), 2, 1, isCurrent ? 1 : 0, 0, (byte) 0, (byte) 0, 10000);
            } else {
                Painter.drawImageCell(11, 20, viewX + 19, viewY + 39 + (21 * i), 2, 8, isCurrent ? 1 : 0, achievementTabLabels[i], (byte) 0, (byte) 0, 10000);
            }
        }
        Painter.drawImage(11, 47, viewX + 17, viewY + 150, (byte) 0, (byte) 0, 10000);
        Painter.drawNumber(Achievement.totalPoints, 11, 28, viewX + 35, viewY + 174, 10, -1, (byte) 5, 10000);
        drawHorizontalTiles(viewX + 19, viewY + 176, 4);
        Painter.drawRoundRect(viewX + 57, viewY + 31, 102, 100, 4, 4, true, (byte) 0, borderColorLight, 10000);
        Painter.drawRoundRect(viewX + 57, viewY + 31, 102, 100, 4, 4, false, (byte) 0, borderColorDark, 10000);
        // Four rows 23 pixels apart, from scrollTop on.
        int n = Achievement.entries[currentTab].length;
        for (int visibleRow = 0; visibleRow < 4; visibleRow++) {
            drawHorizontalTiles(viewX + 61, viewY + 55 + (visibleRow * 23), 10);
            if (scrollTop + visibleRow < n) {
                Achievement entry = Achievement.entries[currentTab][scrollTop + visibleRow];
                // On tab 4, an entry that is neither completed nor claimable is drawn in 11184810.
                // Completed entries use 52755 and get a marker image.
                boolean locked = currentTab == 4 && !entry.completed && !Achievement.isClaimable(scrollTop + visibleRow);
                // Tab 4 entries are named after their reward item in Achievement.iconIds rather
                // than by the entry name.
                String name = currentTab == 4 ? GameView.itemOf(new short[]{0, Achievement.iconIds[scrollTop + visibleRow], 1}).name : entry.name;
                int fontColor = locked ? 11184810 : entry.completed ? 52755 : selectedColor;
                Painter.drawText(name, viewX + 61, viewY + 45 + (visibleRow * 23), (byte) 1, fontColor, 10000);
                if (entry.completed) {
                    Painter.drawImage(11, 55, viewX + 132, viewY + 35 + (visibleRow * 23), (byte) 0, (byte) 0, 10000);
                }
            }
        }
        if (detailOpen) {
            drawWaveOffset(viewX + 135, viewY + 28 + ((selected - scrollTop) * 23), 10001);
            Achievement selectedEntry = Achievement.entries[currentTab][selected];
            if (currentTab < 4) {
                Painter.drawText(new StringBuffer().append(new StringBuffer().append(selectedEntry.points).append("").toString()).append("点").toString(), viewX + 60, viewY + 133 + (MainCanvas.FONT_HEIGHT * 2), (byte) 0, 5640706, 10000);
            }
            // The description is split at its first backslash into two lines. The points line
            // below them appears only for tabs 0 .. 3.
            int separator = selectedEntry.description.indexOf("\\");
            Painter.drawText(separator != -1 ? selectedEntry.description.substring(0, separator) : selectedEntry.description, viewX + 60, viewY + 133, (byte) 0, 5640706, 10000);
            if (separator != -1) {
                Painter.drawText(selectedEntry.description.substring(separator + 1), viewX + 60, viewY + 133 + MainCanvas.FONT_HEIGHT, (byte) 0, 5640706, 10000);
            }
        } else {
            drawWaveOffset(viewX + 49, viewY + 33 + (21 * currentTab), 10001);
        }
        drawVerticalScrollBar(viewX + 156, viewY + 34, 95, 4, n, selected, 10000);
        drawTopBar(viewX, viewY, 10000);
        drawScrollArrows(true, true);
    }

    /**
     * Keys for the achievements. With detailOpen false they pick a tab; with it true they move in
     * the tab's list, and confirm claims rewards on tab 4.
     */
    static void handleAchievementKey(int key) {
        if (detailOpen) {
            int i = Achievement.entries[currentTab].length;
            switch (key) {
                case -7:
                    detailOpen = false;
                    break;
                case -6:
                case -5:
                    // Claiming marks the entry completed, adds one of the reward item to the
                    // inventory and recomputes which rewards can be claimed.
                    if (currentTab == 4 && Achievement.isClaimable(selected)) {
                        Achievement.entries[4][selected].completed = true;
                        GameView.addStack(new short[]{0, Achievement.iconIds[selected], 1}, true);
                        Achievement.refreshClaimable();
                    }
                    break;
                case -2:
                    // Down stops at the last entry and keeps the cursor within four rows through
                    // scrollTop = max(selected - 3, scrollTop).
                    selected = Math.min(selected + 1, i - 1);
                    scrollTop = Math.max(selected - 3, scrollTop);
                    break;
                case -1:
                    selected = Math.max(0, selected - 1);
                    scrollTop = Math.min(scrollTop, selected);
                    break;
                default:
                    break;
            }
        } else {
            int n = achievementTabLabels.length;
            switch (key) {
                case -7:
                    MainCanvas.setState((byte) 3);
                    break;
                case -6:
                case -5:
                    detailOpen = true;
                    break;
                case -2:
                    // Changing tab wraps over the five tabs and starts the new list at the top.
                    currentTab = (byte) ((currentTab + 1) % n);
                    selected = 0;
                    scrollTop = 0;
                    break;
                case -1:
                    currentTab = (byte) (((currentTab + n) - 1) % n);
                    selected = 0;
                    scrollTop = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Paints the skill screen: the tab header, a column of five icons with quick-slot digits and a
     * scroll bar, and on the right either the level summary or the scrolling description of the
     * selected entry.
     */
    static void render() {
        int x = MapView.viewX + offsetX;
        int y = MapView.viewY + offsetY;
        drawFrame(x, y, 10000);
        drawButtonLabel(2, x + 53, y);
        Painter.drawRoundRect(x + 21, y + 28, 38, 11, 4, 4, true, (byte) 0, borderColorDark, 10000);
        Painter.drawRoundRect(x + 21 + skillTab * 7, y + 26, 30, 12, 4, 4, true, (byte) 0, borderColorLight, 10000);
        Painter.drawRoundRect(x + 21 + skillTab * 7, y + 26, 30, 12, 4, 4, false, (byte) 0, borderColorDark, 10000);
        Painter.drawRoundRect(x + 18, y + 38, 43, 147, 4, 4, true, (byte) 0, borderColorLight, 10000);
        Painter.drawRoundRect(x + 18, y + 38, 43, 147, 4, 4, false, (byte) 0, borderColorDark, 10000);
        Painter.drawRect(x + 22 + skillTab * 7, y + 38, 29, 1, true, (byte) 0, borderColorLight, 10000);
        Painter.drawImageCell(11, 48, x + 24 + skillTab * 10, y + 28, 1, 2, 0, skillTab, (byte) 0, (byte) 0, 10000);
        int bobOffset = (MainCanvas.globalTick / 2 % 2 == 0 ? -1 : 1);
        Painter.drawImageCell(11, 35, x + (skillTab == 0 ? 48 : 23) + bobOffset, y + 28, 2, 1, MainCanvas.globalTick / 2 % 2, 0, (byte) 0, (skillTab == 0 ? (byte) 0 : (byte) 1), 10000);
        Fighter fighter = GameView.actors[0];
        // Tab 0 counts skillTable.length - 1 rows, so its last row is never listed; tab 1 lists
        // every passive row.
        int count = (skillTab == 0 ? fighter.skillTable.length - 1 : fighter.passiveTable.length);

        for (int row = 0; row < 5; row++) {
            short icon = 23;
            // Entries not owned, where entry[2] is not positive, show icon cell 23.
            if (skillTab == 0) {
                if (fighter.skillTable[scrollTop + row][2] > 0) {
                    icon = GameView.skills[fighter.skillTable[scrollTop + row][0]].iconCell;
                }
            } else {
                if (fighter.passiveTable[scrollTop + row][2] > 0) {
                    icon = PakLoader.passiveSkillData[fighter.passiveTable[scrollTop + row][0]][0];
                }
            }
            drawNumberIcon(0, x + 23, y + 41 + row * 29, icon, 10000);
        }
        if (skillTab == 0) {
            // Digits drawn beside the skills bound to the three quick slots. fighter.slots holds a
            // skill row or -1, and a digit shows only while that row is visible.
            byte[] slotIds = new byte[]{7, 9, 0};
            for (int row = 0; row < 3; row++) {
                if (fighter.slots[row] != -1 && fighter.slots[row] >= scrollTop && fighter.slots[row] < scrollTop + 5) {
                    Painter.drawNumber(slotIds[row], 11, 73, x + 40, y + 58 + (fighter.slots[row] - scrollTop) * 29, 10, 0, (byte) 0, 10000);
                }
            }
        }
        // Scroll bar for count rows, five visible.
        drawVerticalScrollBar(x + 57, y + 44, 136, 5, count, selected, 10000);
        drawWaveOffset(x + 44, y + 38 + (selected - scrollTop) * 29, 10000);
        drawVerticalTiles(x + 66, y + 28, 18);
        Painter.drawRoundRect(x + 72, y + 38, 86, 136, 4, 4, true, (byte) 0, borderColorLight, 10000);
        Painter.drawRoundRect(x + 72, y + 38, 86, 136, 4, 4, false, (byte) 0, borderColorDark, 10000);
        int level = 0;
        short[] entry;
        if (skillTab == 0) {
            entry = GameView.actors[0].skillTable[selected];
        } else {
            entry = GameView.actors[0].passiveTable[selected];
        }
        // level is 1 .. 3 for an owned entry and 0 otherwise; with 0 the right-hand box stays
        // empty.
        if (entry[2] != 0) {
            level = entry[1] + 1;
        }

        if (level > 0) {
            Painter.drawRoundRect(x + 80, y + 167, 70, 14, 6, 6, true, (byte) 0, borderColorLight, 10000);
            Painter.drawRoundRect(x + 80, y + 167, 70, 14, 6, 6, false, (byte) 0, borderColorDark, 10000);
            Painter.drawImage(11, 71, x + 115, y + 174, (byte) 4, (byte) 0,10000);
            if (detailMode == 0) {
                Painter.drawText(soulNames[skillTab][selected], x + 74, y + 50, (byte) 1, 0, 16711680,10000);
                // Three pips, of which the first level are filled.
                for (int bar = 0; bar < 3; bar++) {
                    Painter.drawImageCell(11, 72, x + 80 + bar * 25, y + 61, 2, 1, level > bar ? 0 : 1, 0, (byte) 0, (byte) 0,10000);
                }
                Painter.drawText("\u6280\u80fd\uff1a", x + 74, y + 90, (byte) 1, 16777215,10000);
                if (skillTab == 0) {
                    Painter.drawText(GameView.skills[entry[0]].name, x + 74, y + 110, (byte) 1, 60672,10000);
                    Painter.drawText("\u6d88\u8017\uff1a", x + 74, y + 130, (byte) 1, 16777215,10000);
                    // Mana cost, with % added for skill id 6.
                    Painter.drawText(new StringBuffer().append(GameView.skills[entry[0]].manaCosts[entry[1]]).append(entry[0] == 6 ? "%" : "").toString(), x + 74 + MainCanvas.CHAR_WIDTH * 3, y + 130, (byte) 1, 60672,10000);
                    // Only skill ids below 6 show a power figure: from percentScales when it has
                    // at least three levels, else from flatBonuses, at index level - 1.
                    if (entry[0] < 6) {
                        Painter.drawText("\u5a01\u529b\uff1a", x + 74, y + 150, (byte) 1, 16777215,10000);
                        short cost;
                        if (GameView.skills[entry[0]].percentScales.length >= 3) {
                            cost = GameView.skills[entry[0]].percentScales[level - 1];
                        } else {
                            cost = GameView.skills[entry[0]].flatBonuses[level - 1];
                        }
                        Painter.drawText(new StringBuffer().append(cost).append("").toString(), x + 74 + MainCanvas.CHAR_WIDTH * 3, y + 150, (byte) 1, 60672,10000);
                    }
                } else {
                    Painter.drawText(PakLoader.passiveSkillNames[entry[0]], x + 74, y + 110, (byte) 1, 60672,10000);
                    Painter.drawText("\u6548\u679c\uff1a", x + 74, y + 130, (byte) 1, 16777215,10000);
                    String[] effectNames = new String[]{"\u751f\u547d", "\u6cd5\u529b", "\u653b\u51fb", "\u9632\u5fa1", "\u66b4\u51fb", "\u95ea\u907f", "\u5438\u8840", "\u707c\u70e7", "\u9ebb\u75f9", "\u56de\u84dd", "\u6012\u6c14", "\u8fd0\u6c14\u63d0\u5347", "\u5fc5\u6740"};
                    int value = PakLoader.passiveSkillData[entry[0]][2] + PakLoader.passiveSkillData[entry[0]][3] * (level - 1);
                    // Passive type 11 shows only its effect name. The others show name + value,
                    // with value = base + growth * (level - 1).
                    if (PakLoader.passiveSkillData[entry[0]][1] == 11) {
                        Painter.drawText(effectNames[PakLoader.passiveSkillData[entry[0]][1]], x + 74, y + 150, (byte) 1, 60672,10000);
                    } else {
                        Painter.drawText(new StringBuffer().append(effectNames[PakLoader.passiveSkillData[entry[0]][1]]).append("+").append(value).toString(), x + 74, y + 150, (byte) 1, 60672,10000);
                    }
                }
            } else if (description != null) {
                drawScrollingMenu(description, x + 72 + 1, y + 38 + 1, 84, 126, selectedColor,10000);
            }
        }
        drawTopBar(x, y,10000);
        drawScrollArrows(true, true);
        // The slot-binding dialog is drawn over the screen while it is open.
        if (gold) {
            drawMessageBox("\u6309\u952e\u8bbe\u7f6e", new String[]{"7\u53f7\u952e", "9\u53f7\u952e", "0\u53f7\u952e"},10000);
        }
    }

    static void onKeyPressed(int key) {
        int count = (skillTab == 0 ? GameView.actors[0].skillTable.length - 1 : GameView.actors[0].passiveTable.length);
        // While the binding dialog is open, up and down cycle the three options, (choice + 2) % 3
        // stepping back. Confirm binds the selected skill to slot confirmChoice and clears
        // statusEffects[0][0] and [1][0]; back only closes.
        if (gold) {
            switch (key) {
                case -6:
                case -5: {
                    GameView.actors[0].setSlot(confirmChoice, selected);
                    GameView.actors[0].statusEffects[0][0] = 0;
                    GameView.actors[0].statusEffects[1][0] = 0;
                    gold = false;
                    confirmChoice = 0;
                    break;
                }
                case -7: {
                    gold = false;
                    confirmChoice = 0;
                    break;
                }
                case -1: {
                    confirmChoice = (byte) ((confirmChoice + 2) % 3);
                    break;
                }
                case -2: {
                    confirmChoice = (byte) ((confirmChoice + 1) % 3);
                    break;
                }
            }
        } else {
            switch (key) {
                case -5:
                case -6: {
                    switch (skillTab) {
                        case 0: {
                            // Only an owned active skill opens the binding dialog; confirm on tab
                            // 1 does nothing.
                            if (GameView.actors[0].skillTable[selected][2] > 0) {
                                gold = true;
                                confirmChoice = 0;
                                break;
                            }
                        }
                        default:
                            break;
                    }
                    break;
                }
                case -7: {
                    MainCanvas.setState((byte) 3);
                    break;
                }
                case -3: {
                    if (skillTab == 1) {
                        skillTab = 0;
                        selected = 0;
                        scrollTop = 0;
                        updateTooltip();
                    }
                    break;
                }
                case -4: {
                    if (skillTab == 0) {
                        skillTab = 1;
                        selected = 0;
                        scrollTop = 0;
                        updateTooltip();
                    }
                    break;
                }
                case -1: {
                    selected = Math.max(0, selected - 1);
                    scrollTop = Math.min(selected, scrollTop);
                    updateTooltip();
                    break;
                }
                case -2: {
                    // Down stops at count - 1 and keeps five rows visible through scrollTop =
                    // max(selected - 4, scrollTop).
                    selected = Math.min(count - 1, selected + 1);
                    scrollTop = Math.max(selected - 4, scrollTop);
                    updateTooltip();
                    break;
                }
                // Key code 48, the character code of '0', flips between summary and description,
                // for owned entries only.
                case 48: {
                    short[] entry;
                    if (skillTab == 0) {
                        entry = GameView.actors[0].skillTable[selected];
                    } else {
                        entry = GameView.actors[0].passiveTable[selected];
                    }
                    if (entry[2] != 0) {
                        detailMode = (byte) (detailMode == 0 ? 1 : 0);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Draws the shop grid: 8 cells in 4 columns by 2 rows, starting at scrollTop. skillShopState holds
     * the state: 0 picks a tab, 1 moves in the grid, 2 shows the description dialog, and 3 asks
     * for purchase confirmation.
     */
    static void drawSkillShop() {
        int x = MapView.viewX + offsetX;
        int y = MapView.viewY + offsetY;
        drawFrame(x, y,10000);
        drawHintIcon(0, x + 42, y - 1);
        Painter.drawRoundRect(x + 23, y + 28, 45, 15, 4, 4, true, (byte) 0, borderColorDark,10000);
        Painter.drawRoundRect(x + 23 + skillTab * 14, y + 26, 30, 16, 4, 4, true, (byte) 0, borderColorLight,10000);
        Painter.drawRoundRect(x + 23 + skillTab * 14, y + 26, 30, 16, 4, 4, false, (byte) 0, borderColorDark,10000);
        Painter.drawRoundRect(x + 19, y + 41, 138, 65, 4, 4, true, (byte) 0, borderColorLight,10000);
        Painter.drawRoundRect(x + 19, y + 41, 138, 65, 4, 4, false, (byte) 0, borderColorDark,10000);
        Painter.drawRect(x + 24 + skillTab * 14, y + 41, 29, 1, true, (byte) 0, borderColorLight,10000);
        Painter.drawImageCell(11, 48, x + 26 + skillTab * 17, y + 29, 1, 2, 0, skillTab, (byte) 0, (byte) 0,10000);
        if (skillShopState == 0) {
            Painter.drawImageCell(11, 35, x + (skillTab == 0 ? 50 : 32), y + 29, 2, 1, MainCanvas.globalTick / 2 % 2, 0, (byte) 0, (skillTab == 0 ? (byte) 0 : (byte) 1),10000);
        }
        int count = (skillTab == 0 ? GameView.actors[0].skillTable.length - 1 : GameView.actors[0].passiveTable.length);

        // Eight cells, 31 pixels apart across and 29 down; cells past count stay blank.
        for (int slot = 0; slot < 8; slot++) {
            int index = scrollTop + slot;
            Painter.drawRect(x + 27 + slot % 4 * 31, y + 49 + slot / 4 * 29, 22, 22, true, (byte) 0, 5847588,10000);
            if (index < count) {
                short skillId;
                if (skillTab == 0) {
                    skillId = GameView.skills[GameView.actors[0].skillTable[index][0]].iconCell;
                } else {
                    skillId = PakLoader.passiveSkillData[GameView.actors[0].passiveTable[index][0]][0];
                }
                drawNumberIcon(0, x + 25 + slot % 4 * 31, y + 47 + slot / 4 * 29, skillId,10000);
            }
        }
        // Rows of four, rounded up, with two visible.
        drawVerticalScrollBar(x + 151, y + 45, 58, 2, (count + 3) / 4, selected / 4,10000);
        drawHorizontalTiles(x + 21, y + 110, 15);
        Painter.drawRoundRect(x + 21, y + 115, 134, 62, 4, 4, true, (byte) 0, borderColorLight,10000);
        Painter.drawRoundRect(x + 21, y + 115, 134, 62, 4, 4, false, (byte) 0, borderColorDark,10000);
        if (skillShopState != 0) {
            drawWaveOffset(x + 44 + 31 * (selected % 4), y + 38 + (selected - scrollTop) / 4 * 29,10000);
            // selected can point past count after moving down (see onSkillShopKey), so info is shown
            // only for real cells.
            if (selected < count) {
                drawItemInfo(x + 25, y + 117);
            }
        }
        // The dialogs use depth 10002 so that they cover the grid drawn at 10000.
        if (skillShopState == 2) {
            drawLevelInfo(10002);
        }
        if (skillShopState == 3) {
            short[] entry;
            if (skillTab == 0) {
                entry = GameView.actors[0].skillTable[selected];
            } else {
                entry = GameView.actors[0].passiveTable[selected];
            }
            // The question uses one of two action words, chosen by whether the entry is owned
            // (entry[2]).
            String action = (entry[2] == 0 ? "\u8d2d\u4e70" : "\u5347\u7ea7");
            drawMessageBox(new StringBuffer().append("\u662f\u5426").append(action).append("\uff1f").toString(), new String[]{"\u662f", "\u5426"},10002);
        }
        Painter.drawText("\u63090\u952e\u67e5\u770b\u8be6\u7ec6", x + 88, y + panelHeight - 5, (byte) 5, 16709513, 7028521,10000);
        drawGoldLabelAt(x + 75, y + 40);
        drawTopBar(x, y,10000);
        drawScrollArrows(true, true);
    }

    /**
     * Handles keys for the shop grid; the keys mean different things in each skillShopState state.
     */
    static void onSkillShopKey(int key) {
        int count = (skillTab == 0 ? GameView.actors[0].skillTable.length - 1 : GameView.actors[0].passiveTable.length);
        switch (skillShopState) {
            case 0: {
                switch (key) {
                    case -5:
                    case -6: {
                        skillShopState = 1;
                        break;
                    }
                    case -7: {
                        MainCanvas.setState((byte) 7);
                        MainCanvas.stateTicks = 2;
                        break;
                    }
                    // Left and right pick tab 0 or tab 1 directly, without wrapping, and restart
                    // at the first cell.
                    case -3: {
                        skillTab = 0;
                        scrollTop = 0;
                        selected = 0;
                        break;
                    }
                    case -4: {
                        skillTab = 1;
                        scrollTop = 0;
                        selected = 0;
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (key) {
                    case -7: {
                        skillShopState = 0;
                        break;
                    }
                    // Key 48 opens the description dialog after prepareText has filled
                    // levelInfoLines.
                    case 48: {
                        if (selected >= count) {
                            break;
                        }
                        prepareText();
                        skillShopState = 2;
                        break;
                    }
                    case -5:
                    case -6: {
                        if (selected >= count) {
                            break;
                        }
                        Fighter fighter = GameView.actors[0];
                        short[] entry;
                        if (skillTab == 0) {
                            entry = fighter.skillTable[selected];
                        } else {
                            entry = fighter.passiveTable[selected];
                        }
                        // Purchase or upgrade is offered only below level index 2, since
                        // skillPrices has three steps per row.
                        if (entry[1] < 2) {
                            skillShopState = 3;
                        }
                        break;
                    }
                    case -3: {
                        // Left and right wrap within the row of four.
                        selected = selected / 4 * 4 + (selected + 3) % 4;
                        break;
                    }
                    case -4: {
                        selected = selected / 4 * 4 + (selected + 1) % 4;
                        break;
                    }
                    case -1: {
                        if (selected > 3) {
                            selected -= 4;
                        }
                        if (selected < scrollTop) {
                            scrollTop = selected / 4 * 4;
                        }
                        break;
                    }
                    case -2: {
                        // Down is allowed while selected is below max((count - 1) / 4 * 4, 4):
                        // with 8 entries only from row 0 to row 1, with 14 entries down to row 3.
                        // The view then scrolls so the cursor sits on the second visible row; 9
                        // with scrollTop 0 gives scrollTop 4.
                        if (selected < Math.max((count - 1) / 4 * 4, 4)) {
                            selected += 4;
                        }
                        if (selected >= scrollTop + 4) {
                            scrollTop = (selected - 4) / 4 * 4;
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                // Any key closes the description dialog.
                skillShopState = 1;
                break;
            }
            case 3: {
                switch (key) {
                    case -7: {
                        skillShopState = 1;
                        break;
                    }
                    case -5:
                    case -6: {
                        Fighter fighter = GameView.actors[0];
                        if (confirmChoice == 0) {
                            short[] entry;
                            if (skillTab == 0) {
                                entry = fighter.skillTable[selected];
                            } else {
                                entry = fighter.passiveTable[selected];
                            }
                            // Purchase price for an unowned entry, else the price of the next
                            // level. For example, tab 0 row 2 at level index 1 costs
                            // skillPrices[0][2][2] = 9000.
                            short cost = (entry[2] == 0 ? skillPrices[skillTab][selected][0] : skillPrices[skillTab][selected][entry[1] + 1]);
                            if (GameView.gold >= cost) {
                                // markUnlocked gets the current level index for a purchase and the
                                // next one for an upgrade.
                                if (entry[2] == 0) {
                                    fighter.markUnlocked(skillTab, entry[0], entry[1]);
                                } else {
                                    fighter.markUnlocked(skillTab, entry[0], entry[1] + 1);
                                }
                                GameView.gold -= cost;
                                // exp is kept unchanged across recalc()
                                int exp = fighter.exp;
                                fighter.recalc();
                                fighter.exp = exp;
                            } else {
                                MainCanvas.startText(new String[]{"\u91d1\u94b1\u4e0d\u8db3\uff01"});
                                // When Config.flags[6] is 1, the shortfall also opens payment
                                // entry 3, the same entry that row 3 of the payment menu opens.
                                if (Config.flags[6] == 1) {
                                    MainCanvas.instance.scene.selectEntry(3);
                                }
                            }
                        }
                        // Whether the purchase went through, was refused or was declined, the
                        // dialog closes back to the grid with option 0 ready for next time.
                        confirmChoice = 0;
                        skillShopState = 1;
                        break;
                    }
                    case -1:
                    case -2: {
                        confirmChoice = (byte) (confirmChoice == 0 ? 1 : 0);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Writes up to three lines for the selected shop entry: the name, then either the level and
     * next upgrade price of an owned entry, or a not-owned note and the purchase price.
     */
    static void drawItemInfo(int x, int y) {
        if (skillTab == 0) {
            short[] entry = GameView.actors[0].skillTable[selected];
            // Names come from soulNames by skill id entry[0], while prices are read by the cell
            // position selected.
            Painter.drawText(soulNames[0][entry[0]], x, y, (byte) 0, 16777215, 31418,10000);
            if (entry[2] > 0) {
                Painter.drawText(new StringBuffer().append("\u5f53\u524d\u7b49\u7ea7:").append(entry[1] + 1).toString(), x, y + lineHeight, (byte) 0, 16244905,10000);
                if (entry[1] < 2) {
                    Painter.drawText(new StringBuffer().append("\u5347\u7ea7\u4ef7\u683c:").append(skillPrices[0][selected][entry[1] + 1]).toString(), x, y + lineHeight * 2, (byte) 0, 16244905,10000);
                }
            } else {
                Painter.drawText("\u672a\u62e5\u6709 ", x, y + lineHeight, (byte) 0, 16244905,10000);
                Painter.drawText(new StringBuffer().append("\u8d2d\u4e70\u4ef7\u683c:").append(skillPrices[0][selected][0]).toString(), x, y + lineHeight * 2, (byte) 0, 16244905,10000);
            }
        } else {
            short[] entry = GameView.actors[0].passiveTable[selected];
            Painter.drawText(soulNames[1][entry[0]], x, y, (byte) 0, 16777215, 31418,10000);
            if (entry[2] > 0) {
                Painter.drawText(new StringBuffer().append("\u5f53\u524d\u7b49\u7ea7:").append(entry[1] + 1).toString(), x, y + lineHeight, (byte) 0, 16244905,10000);
                if (entry[1] < 2) {
                    Painter.drawText(new StringBuffer().append("\u5347\u7ea7\u4ef7\u683c:").append(skillPrices[1][selected][entry[1] + 1]).toString(), x, y + lineHeight * 2, (byte) 0, 16244905,10000);
                }
            } else {
                Painter.drawText("\u672a\u62e5\u6709 ", x, y + lineHeight, (byte) 0, 16244905,10000);
                // Unowned passives show the purchase price only while entry[1] is below 2.
                if (entry[1] < 2) {
                    Painter.drawText(new StringBuffer().append("\u8d2d\u4e70\u4ef7\u683c:").append(skillPrices[1][selected][0]).toString(), x, y + lineHeight * 2, (byte) 0, 16244905,10000);
                }
            }
        }
    }

    /**
     * Fills levelInfoLines with the wrapped description of the selected entry. Only the first \per, \num
     * and \mp in the text is replaced. \per and \num are 4 characters long, and \mp is 3.
     */
    static void prepareText() {
        if (skillTab == 0) {
            short[] entry = GameView.actors[0].skillTable[selected];
            String text = GameView.skills[entry[0]].description;
            int pos = text.indexOf("\\per");
            if (pos >= 0) {
                short value = GameView.skills[entry[0]].percentScales[entry[1]];
                text = new StringBuffer().append(text.substring(0, pos)).append(value).append("%").append(text.substring(pos + 4)).toString();
            }
            int posNum = text.indexOf("\\num");
            if (posNum >= 0) {
                short value = GameView.skills[entry[0]].flatBonuses[entry[1]];
                text = new StringBuffer().append(text.substring(0, posNum)).append(value).append(text.substring(posNum + 4)).toString();
            }
            int posMp = text.indexOf("\\mp");
            if (posMp >= 0) {
                short value = GameView.skills[entry[0]].manaCosts[entry[1]];
                text = new StringBuffer().append(text.substring(0, posMp)).append(value).append(text.substring(posMp + 3)).toString();
            }
            // infoCharsPerLine is passed as the wrap parameter to MainCanvas.wrapText.
            levelInfoLines = MainCanvas.wrapText(text, infoCharsPerLine);
        } else {
            short[] entry = GameView.actors[0].passiveTable[selected];
            String text = new String(PakLoader.passiveSkillLabels[entry[0]]);
            // Passive placeholders are filled with 0 here; drawLevelInfo lists the real per-level
            // figures below the text.
            int zero = 0;
            int pos = text.indexOf("\\per");
            if (pos > 0) {
                text = new StringBuffer().append(text.substring(0, pos)).append(zero).append("%").append(text.substring(pos + 4)).toString();
            }
            int posNum = text.indexOf("\\num");
            if (posNum > 0) {
                text = new StringBuffer().append(text.substring(0, posNum)).append(zero).append(text.substring(posNum + 4)).toString();
            }
            levelInfoLines = MainCanvas.wrapText(text, infoCharsPerLine);
        }
    }

    // ---- Shared data ----
    static int baseX;

    /*
     * Panels drawn over the map view: the skill level info, the save slot list
     * and the shop lists with their quantity dialog.
     */
    static byte[] dataBytes;
    static byte[] extraBytes;
    static boolean stateFlag;

    static short[][][] shortTable;

    /** Lines of the skill level info box. */
    static String[] infoLines;

    /** Highlighted save slot and whether a save is in progress. */
    static int selectedSlot;
    /**
     * Step of the running save, 0 .. 10; drawSaveList advances it once per frame.
     */
    static int saveStep;

    /**
     * Item keys offered by the current buy list, set by openBuyList.
     */
    static short[] shopGoods;
    static short easyPickRow;
    static boolean activeFlag;
    static byte subMode;
    static byte stage;
    static byte phase;
    /**
     * Identity indexes 0 .. n - 1 into the freshly built buy list, so every built entry is shown
     * in order.
     */
    static short[] shopIndices;
    static int infoFillColor;
    static int auxValue;
    static boolean pendingFlag;

    /**
     * The parameter is the depth passed to every draw call; drawSkillShop passes 10002.
     */
    static void drawLevelInfo(int x) {
        if (levelInfoLines == null) {
            return;
        }

        // Box width is infoCharsPerLine characters plus 10 pixels of padding; height leaves room for the
        // info lines plus three level rows, then it is centred in a 240 by 320 view.
        int stat_w = MainCanvas.CHAR_WIDTH * infoCharsPerLine + 10;
        int stat_h = MainCanvas.FONT_HEIGHT * (levelInfoLines.length + 3) + 10;
        int stat_x = MapView.viewX + (240 - stat_w) / 2;
        int stat_y = MapView.viewY + (320 - stat_h) / 2;

        Painter.drawRoundRect(stat_x, stat_y, stat_w, stat_h, 4, 4, true, (byte) 0, borderColorLight, x);
        Painter.drawRoundRect(stat_x, stat_y, stat_w, stat_h, 4, 4, false, (byte) 0, borderColorDark, x);

        for (int i = 0; i < levelInfoLines.length; i++) {
            Painter.drawText(levelInfoLines[i], stat_x + 5, stat_y + 5 + MainCanvas.FONT_HEIGHT * i, (byte) 0, 0xF7E0A9, x);
        }

        // Three per-level figures. For an active skill they come from percentScales when it has at
        // least three entries, else from flatBonuses. For a passive they are base, base + growth
        // and base + 2 * growth, e.g. 5, 8 and 11.
        short[] levelFigures;
        if (skillTab == 0) {
            short[] tableEntry = GameView.actors[0].skillTable[selected];
            levelFigures = GameView.skills[tableEntry[0]].percentScales.length >= 3
                    ? GameView.skills[tableEntry[0]].percentScales
                    : GameView.skills[tableEntry[0]].flatBonuses;
        } else {
            short[] tableEntry = GameView.actors[0].passiveTable[selected];
            short passive_base = PakLoader.passiveSkillData[tableEntry[0]][2];
            short passive_grow = PakLoader.passiveSkillData[tableEntry[0]][3];
            levelFigures = new short[] {
                    passive_base, (short) (passive_base + passive_grow),
                    (short) (passive_base + passive_grow * 2)
            };
        }

        for (int i = 0; i < 3; i++) {
            // Passives of type 11 show size words per level instead of numbers.
            if (skillTab != 0 && PakLoader.passiveSkillData[GameView.actors[0].passiveTable[selected][0]][1] == 11) {
                String[] sizeWords = { "小", "中", "大" };
                Painter.drawText(new StringBuffer().append(i + 1).append("级：").append(sizeWords[i]).toString(),
                        stat_x + 5, stat_y + 5 + MainCanvas.FONT_HEIGHT * (i + levelInfoLines.length), (byte) 0, 0xF7E0A9, x);
                continue;
            }
            Painter.drawText(new StringBuffer().append(i + 1).append("级：").append(levelFigures[i]).toString(), stat_x + 5,
                    stat_y + 5 + MainCanvas.FONT_HEIGHT * (i + levelInfoLines.length), (byte) 0, 0xF7E0A9, x);
        }
    }

    /**
     * Paints the save slots. While animReverse is set it also runs the save, one step per frame,
     * under a progress bar.
     */
    static void drawSaveList() {
        int dstX = MapView.viewX + offsetX;
        int dstY = MapView.viewY + offsetY;

        drawFrame(dstX, dstY, 10000);

        int dstWidth = 128;
        int dstHeight = 76;
        int dstX_1 = dstX + 88 - dstWidth / 2;
        int dstY_1 = dstY + 24;
        // Slots are 128 by 76 pixels and 82 apart, centred in the panel.
        int slotPitch = 82;
        for (int i = 0; i < SaveStore.slotCount; i++) {
            boolean flag = i == selectedSlot;
            Painter.drawRoundRect(dstX_1, dstY_1 + slotPitch * i, dstWidth, dstHeight, 4, 4, true, (byte) 0,
                    flag ? 0x482300 : 0xCF9241, 10000);
            // The selected slot's outline blinks, shown on alternate two-tick periods.
            if (flag && (MainCanvas.globalTick / 2 % 2) == 0) {
                Painter.drawRoundRect(dstX_1 + 2, dstY_1 + 1 + slotPitch * i, dstWidth - 5, dstHeight - 3, 4, 4,
                        false, (byte) 0, 0xFFF177, 10000);
            }

            // A zero in the first date byte marks an empty slot.
            if (SaveStore.slotDates[i][0] == 0) {
                Painter.drawText("无记录", dstX_1 + dstWidth / 2, dstY_1 + dstHeight / 2 + slotPitch * i, (byte) 4,
                        0xFFFFFF, 10000);
                continue;
            }
            Painter.drawImage(11, 16, dstX_1 + 10, dstY_1 + 15 + slotPitch * i, (byte) 0, (byte) 0, 10000);
            // Two-digit levels start 3 pixels further left so that the number fits.
            int levelLeft = SaveStore.slotLevels[i][0] >= 10 ? dstX_1 : dstX_1 + 3;
            Painter.drawImage(11, 46, levelLeft + 6, dstY_1 + 45 + slotPitch * i, (byte) 0, (byte) 0, 10000);
            Painter.drawNumber(SaveStore.slotLevels[i][0], 11, 28, levelLeft + 20, dstY_1 + 45 + slotPitch * i, 10, -2,
                    (byte) 0, 10000);

            String string = SaveStore.slotNames[i];
            // Names longer than five characters are split after the fifth, onto two lines half a
            // font height above and below the single-line position.
            if (string.length() <= 5) {
                Painter.drawText(string, dstX_1 + 35, dstY_1 + 35 + slotPitch * i, (byte) 1,
                        flag ? selectedColor : borderColorDark, 10000);
            } else {
                Painter.drawText(string.substring(0, 5), dstX_1 + 35,
                        dstY_1 + 35 + slotPitch * i - MainCanvas.FONT_HEIGHT / 2, (byte) 1,
                        flag ? selectedColor : borderColorDark, 10000);
                Painter.drawText(string.substring(5), dstX_1 + 35,
                        dstY_1 + 35 + slotPitch * i + MainCanvas.FONT_HEIGHT / 2, (byte) 1,
                        flag ? selectedColor : borderColorDark, 10000);
            }
            drawSlotDate(SaveStore.slotDates[i], dstX_1, dstY_1 + slotPitch * i, 10000, flag);
        }
        drawTopBar(dstX, dstY, 10000);
        drawScrollArrows(true, true);
        // The bar fills (100 - 4) * saveStep / 10 pixels, 48 at step 5. SaveStore.runAction is
        // called for steps 0 .. 10, eleven calls in all, and then saveStep and the flag are reset.
        if (animReverse) {
            int progressWidth = 100;
            Painter.drawRect(dstX + 88 - progressWidth / 2, dstY + panelHeight - 8, progressWidth, 8, true, (byte) 2, 0xC3883B,
                    10000);
            Painter.drawRect(dstX + 88 - progressWidth / 2 + 2, dstY + panelHeight - 8 - 2, (progressWidth - 4) * saveStep / 10,
                    4, true, (byte) 2, 0x482300, 10000);
            SaveStore.runAction(selectedSlot, saveStep);
            saveStep++;
            if (saveStep > 10) {
                saveStep = 0;
                animReverse = false;
            }
        }
    }

    static void handleSaveKey(int keyCode, boolean isKeyPressed) {
        // Keys are ignored while a save runs, so the slot cannot change in the middle of it.
        if (animReverse) {
            return;
        }
        switch (keyCode) {
        case -7:
            MainCanvas.setState(MainCanvas.previousState);
            break;
        case -6:
        case -5:
            // isKeyPressed true starts a save on the selected slot. False loads the slot, unless
            // slotDates[slot][1] is 0.
            if (isKeyPressed) {
                animReverse = true;
            } else {
                if (SaveStore.slotDates[selectedSlot][1] == 0) {
                    MainCanvas.startText(new String[] { "没有存档" });
                } else {
                    // Loading hands the slot to GameView as pendingScript, schedules start mode 4,
                    // switches to state 1 and sets scriptQueued.
                    GameView.pendingScript = (byte) selectedSlot;
                    GameView.instance.scheduleStart((byte) 4);
                    MainCanvas.setState((byte) 1);
                    GameView.scriptQueued = true;
                }
            }
            break;
        case -2:
            // Wraps over SaveStore.slotCount slots.
            selectedSlot = (selectedSlot + 1) % SaveStore.slotCount;
            break;
        case -1:
            selectedSlot = (selectedSlot + SaveStore.slotCount - 1) % SaveStore.slotCount;
            break;
        }
    }

    /**
     * Draws four two-digit values as eleven glyphs 9 pixels apart: the tens and units of each
     * byte, glyph 10 in the first gap, a blank second gap, and image 82 in the third gap. Digit n
     * is the 9-pixel region at x = n * 9 of image 28, and the parameter named x is the depth.
     */
    static void drawSlotDate(byte[] date, int dstX, int dstY, int x, boolean slotSelected) {
        int[] dateGlyphs = new int[11];

        dateGlyphs[0] = date[0] / 10;
        dateGlyphs[1] = date[0] % 10;
        dateGlyphs[2] = 10;
        dateGlyphs[3] = date[1] / 10;
        dateGlyphs[4] = date[1] % 10;
        dateGlyphs[5] = -1;
        dateGlyphs[6] = date[2] / 10;
        dateGlyphs[7] = date[2] % 10;
        dateGlyphs[8] = 11;
        dateGlyphs[9] = date[3] / 10;
        dateGlyphs[10] = date[3] % 10;
        for (int i = 0; i < dateGlyphs.length; i++) {
            // -1 marks the blank gap, which is skipped but still takes up its 9 pixels.
            if (dateGlyphs[i] < 0) {
                continue;
            }
            if (dateGlyphs[i] == 11) {
                Painter.drawImage(11, 82, dstX + 9 * i + 18, dstY + 58, (byte) 0, (byte) 0, x);
                continue;
            }
            Painter.drawImageRegion(11, 28, dstX + 9 * i + 16, dstY + 58, dateGlyphs[i] * 9, 0, 9, 8,
                    (byte) 0, (byte) 0, x);
        }
    }

    /**
     * Scales the base price by count percent with integer division; with 150 from the portable
     * shop, a price of 33 becomes 33 * 150 / 100 = 49.
     */
    static int priceOf(IconDef sub) {
        return sub.price * count / 100;
    }

    /**
     * Opens the buy screen, state 53, on tab 0. count has to be stored first, because every price
     * on the screen goes through priceOf.
     */
    static void openBuyList(short[] source, int count) {
        GameScreen.count = count;
        shopGoods = source;
        focusIndex = 0;
        buildItemList(focusIndex);
        description = null;
        MainCanvas.setState((byte) 53);
    }

    /** Builds the shop item list for the current tab. */
    static void buildItemList(int listTab) {
        Vector list = new Vector();
        for (int i = 0; i < shopGoods.length; i++) {
            byte kind = GameView.kindOf(shopGoods[i]);
            short index = GameView.indexOf(shopGoods[i]);

            // Tab 0 takes items whose type is not 13, tab 1 items of type 13, and tab 2 equipment.
            // Each one goes in as a new entry with a count of 1.
            if ((listTab == 0 && kind == 0 && GameView.items[index].duration != 13)
                    || (listTab == 1 && kind == 0 && GameView.items[index].duration == 13)
                    || (listTab == 2 && kind == 1)) {
                list.addElement(GameView.newSlot(kind, index, 1));
            }
        }

        shopIndices = new short[list.size()];
        for (int i = 0; i < shopIndices.length; i++) {
            shopIndices[i] = (short) i;
        }
        // reset true puts the cursor back on the first cell.
        setItems(list, shopIndices, true);
    }

    /**
     * Opens the sell screen, state 52, on tab 0, with count as the sale percentage.
     */
    static void openSellList(int count) {
        GameScreen.count = count;
        focusIndex = 0;
        loadCategory(focusIndex);
        description = null;
        MainCanvas.setState((byte) 52);
    }

    /** Rebuilds the list of owned items for the active tab. */
    static void loadCategory(int index) {
        short[] indices;
        if (index == 0) {
            // Tab 0 lists owned items of types 0, 1, 5, 8 and 12, tab 1 type 13, and any other tab
            // equipment, all as positions in GameView.slots.
            indices = GameView.slotsMatchingItems(new byte[] { 0, 1, 5, 8, 12 });
            setItems(GameView.slots, indices, true);
        } else if (index == 1) {
            indices = GameView.slotsMatchingItems(new byte[] { 13 });
            setItems(GameView.slots, indices, true);
        } else {
            indices = GameView.slotsOfKind(1);
            setItems(GameView.slots, indices, true);
        }
    }

    /** Shop panel shared by buying and selling. */
    static void drawShopPanel() {
        // Shared by buying (state 53) and selling (state 52); only selling shows held counts.
        int dstX = MapView.viewX + offsetX;
        int dstY = MapView.viewY + offsetY;
        drawFrame(dstX, dstY, 10000);
        drawHintIcon(1, dstX + 42, dstY - 1);
        Fighter hero = GameView.actors[0];

        // Three tabs 45 pixels apart; the focused tab is raised and gets an extra frame image.
        for (int i = 0; i < shopTabLabels.length; i++) {
            boolean selected = i == focusIndex;
            Painter.drawImageCell(11, 7, dstX + 25 + 45 * i, dstY + 35, 1, 2, 0, selected ? 1 : 0, (byte) 0,
                    (byte) 0, 10000);
            if (selected) {
                Painter.drawImage(11, 38, dstX + 23 + 45 * i, dstY + 18, (byte) 0, (byte) 0, 10000);
            }
            Painter.drawImageCell(11, 20, dstX + 26 + 45 * i, dstY + 26, 2, 8, selected ? 1 : 0, shopTabLabels[i],
                    (byte) 0, (byte) 0, 10000);
        }

        Painter.drawRoundRect(dstX + 17, dstY + 46, 142, 64, 4, 4, true, (byte) 0, borderColorLight, 10000);
        Painter.drawRoundRect(dstX + 17, dstY + 46, 142, 64, 4, 4, false, (byte) 0, borderColorDark, 10000);

        // Eighteen cells, six per row in three rows, from scrollTop on.
        for (int i = 0; i < 18; i++) {
            Painter.drawImageCell(11, 1, dstX + 23 + 20 * (i % 6), dstY + 49 + 20 * (i / 6), 3, 1, 2, 0, (byte) 0,
                    (byte) 0, 10000);
            if (scrollTop + i < cellHits.length) {
                short[] slot = (short[]) items.elementAt(cellHits[i + scrollTop]);
                IconDef itemDef = GameView.itemOf(slot);
                drawGridItem(dstX + 25 + 20 * (i % 6), dstY + 51 + 20 * (i / 6), itemDef.iconId, 10000);
                if (MainCanvas.currentState == 52) {
                    Painter.drawNumber(slot[2], 11, 59, dstX + 40 + 20 * (i % 6), dstY + 66 + 20 * (i / 6), 10, 0,
                            (byte) 8, 10000);
                }
                // In grid mode the selected cell shows a price tip at depth 10001, above the other
                // cells.
                if (scrollTop + i == selected && cursorMode == 1) {
                    Painter.drawRoundRect(dstX + 10 + 20 * (i % 6), dstY + 69 + 20 * (i / 6), 50, 16, 4, 4, true,
                            (byte) 0, 0x966C48, 10001);
                    Painter.drawRoundRect(dstX + 10 + 20 * (i % 6), dstY + 69 + 20 * (i / 6), 50, 16, 4, 4, false,
                            (byte) 0, 0xECDB8A, 10001);
                    Painter.drawImage(11, 29, dstX + 11 + 20 * (i % 6), dstY + 85 + 20 * (i / 6), (byte) 2, (byte) 0,
                            10001);
                    Painter.drawNumber(priceOf(itemDef), 11, 59, dstX + 59 + 20 * (i % 6), dstY + 83 + 20 * (i / 6),
                            11, -1, (byte) 8, 10001);
                }
            }
        }

        // Six-cell rows, rounded up, with three visible.
        drawVerticalScrollBar(dstX + 154, dstY + 50, 58, 3,
                (cellHits.length + 5) / 6, selected / 6, 10000);

        if (cursorMode == 0) {
            drawWaveOffset(dstX + 56 + focusIndex * 45, dstY + 20, 10001);
        } else {
            drawWaveOffset(dstX + 30 + selected % 6 * 20, dstY + 40 + (selected - scrollTop) / 6 * 20, 10000);
        }

        // The count dialog covers the panel in mode 3.
        if (cursorMode == 3) {
            drawCountDialog(10002);
        }

        drawHorizontalTiles(dstX + 22, dstY + 115, 15);
        drawTextBox(dstX + 21, dstY + 120, 134, 62);
        drawTopBar(dstX, dstY, 10000);
        drawScrollArrows(true, true);
        drawGoldLabel();
    }

    /**
     * Sets up the count dialog for buying: quantity 1, the unit price scaled by count, and the
     * item's stack size as the limit.
     */
    static void prepareBuy(int itemIndex) {
        totalCount = 1;
        maxQuantity = 1;

        short[] wanted = (short[]) items.elementAt(itemIndex);
        IconDef template = GameView.itemOf(wanted);
        pricePerUnit = priceOf(template);
        maxQuantity = template.maxStack;
        baseY = totalCount * pricePerUnit;
    }

    /**
     * For selling, the limit is the held count, stored[2].
     */
    static void prepareSell(int itemIndex) {
        short[] stored = (short[]) items.elementAt(itemIndex);
        IconDef template = GameView.itemOf(stored);
        pricePerUnit = priceOf(template);
        totalCount = 1;
        maxQuantity = stored[2];
        baseY = totalCount * pricePerUnit;
    }

    /**
     * Centred in the panel. The quantity is drawn as two digits, totalCount / 10 and totalCount %
     * 10. The parameter named x is the depth.
     */
    static void drawCountDialog(int x) {
        int dstWidth = 100;
        int dstHeight = 80;
        int dstX = MapView.viewX + offsetX + (panelWidth - dstWidth) / 2;
        int dstY = MapView.viewY + offsetY + (panelHeight - dstHeight) / 2;

        Painter.drawRoundRect(dstX, dstY, dstWidth, dstHeight, 4, 4, true, (byte) 0, borderColorLight, x);
        Painter.drawRoundRect(dstX, dstY, dstWidth, dstHeight, 4, 4, false, (byte) 0, borderColorDark, x);
        Painter.drawText(MainCanvas.currentState == 53 ? "买入多少？" : "卖出多少？",
                dstX + dstWidth / 2, dstY + 15, (byte) 4, 0xF7E0A9, x);

        int dstX_1 = dstX + dstWidth / 2 - 8;
        int dstY_1 = dstY + 35;
        Painter.drawImageCell(11, 6, dstX_1, dstY_1, 11, 1, totalCount / 10, 0, (byte) 0, (byte) 0, x);
        Painter.drawImageCell(11, 6, dstX_1 + 10, dstY_1, 11, 1, totalCount % 10, 0, (byte) 0, (byte) 0, x);

        dstX_1 = dstX + dstWidth / 2;
        dstY_1 = dstY + 24;
        // The up and down markers sit over the edited digit, 10 pixels further left for the tens.
        Painter.drawImageCell(11, 67, dstX_1 - 10 * digitFocus, dstY_1, 1, 2, 0, MainCanvas.globalTick / 2 % 2, (byte) 0,
                (byte) 0, x);
        Painter.drawImageCell(11, 67, dstX_1 - 10 * digitFocus, dstY_1 + 22, 1, 2, 0, MainCanvas.globalTick / 2 % 2,
                (byte) 0, (byte) 2, x);
        Painter.drawImageCell(11, 35, dstX_1 - 20, dstY_1 + 10, 2, 1, MainCanvas.globalTick / 2 % 2, 0, (byte) 0,
                (byte) 1, x);
        Painter.drawImageCell(11, 35, dstX_1 + 12, dstY_1 + 10, 2, 1, MainCanvas.globalTick / 2 % 2, 0, (byte) 0,
                (byte) 0, x);

        Painter.drawImage(11, 29, dstX_1 - 10, dstY + 60, (byte) 6, (byte) 0, x);
        // baseY is the total price of the chosen quantity.
        Painter.drawNumber(baseY, 11, 28, dstX_1 + 12, dstY + 64, 11, -2, (byte) 3, x);
    }

    /** Handles navigation and purchase/sale input for shop panels. */
    static void handleShopKey(int keyCode) {
        int length = cellHits.length;
        switch (cursorMode) {
        case 0:
            switch (keyCode) {
            case -3:
                // Tabs wrap over three, so left from 0 gives 2. The list is rebuilt from the shop
                // goods when buying, or from the inventory when selling.
                focusIndex = (byte) ((focusIndex + shopTabLabels.length - 1) % shopTabLabels.length);
                scrollTop = 0;
                selected = 0;
                if (MainCanvas.currentState == 53) {
                    buildItemList(focusIndex);
                } else {
                    loadCategory(focusIndex);
                }
                break;
            case -4:
                focusIndex = (byte) ((focusIndex + 1) % shopTabLabels.length);
                scrollTop = 0;
                selected = 0;
                if (MainCanvas.currentState == 53) {
                    buildItemList(focusIndex);
                } else {
                    loadCategory(focusIndex);
                }
                break;
            case -7:
                MainCanvas.setState((byte) 7);
                MainCanvas.stateTicks = 2;
                break;
            case -5:
            case -6:
                // Enters the grid and describes the cell under the cursor.
                cursorMode = 1;
                updateSortedDescription();
                break;
            }
            break;
        case 1:
            switch (keyCode) {
            case -1:
                // Grid moves follow the inventory screen with six columns and three visible rows.
                // Up snaps scrollTop to the row start, and down is allowed while selected is below
                // max((length - 1) / 6 * 6, 12).
                if (selected > 5) {
                    selected -= 6;
                }
                if (selected < scrollTop) {
                    scrollTop = selected / 6 * 6;
                }
                updateSortedDescription();
                break;
            case -2:
                if (selected < Math.max((length - 1) / 6 * 6, 12)) {
                    selected += 6;
                }
                if (selected >= scrollTop + 12) {
                    scrollTop = (selected - 12) / 6 * 6;
                }
                updateSortedDescription();
                break;
            case -3:
                // Left and right wrap within the row; (column + 5) % 6 steps back one.
                selected = selected / 6 * 6 + (selected + 5) % 6;
                updateSortedDescription();
                break;
            case -4:
                selected = selected / 6 * 6 + (selected + 1) % 6;
                updateSortedDescription();
                break;
            case -5:
            case -6:
                // Empty cells cannot open the count dialog.
                if (selected >= cellHits.length) {
                    return;
                }
                if (MainCanvas.currentState == 53) {
                    prepareBuy(cellHits[selected]);
                } else {
                    prepareSell(cellHits[selected]);
                }
                digitFocus = 0;
                cursorMode = 3;
                break;
            case -7:
                cursorMode = 0;
                description = null;
                break;
            }
            break;
        case 3:
            switch (keyCode) {
            case -1:
                // Up adds 1 or 10 and down removes 1 or 10, kept within 1 .. maxQuantity. With
                // maxQuantity 25 on the tens digit, up takes 3 to 13 and 20 to 25.
                if (digitFocus == 0) {
                    totalCount = Math.min(maxQuantity, totalCount + 1);
                } else {
                    totalCount = Math.min(maxQuantity, totalCount + 10);
                }
                baseY = pricePerUnit * totalCount;
                break;
            case -2:
                if (digitFocus == 0) {
                    totalCount = Math.max(1, totalCount - 1);
                } else {
                    totalCount = Math.max(1, totalCount - 10);
                }
                baseY = pricePerUnit * totalCount;
                break;
            case -3:
                // Left moves to the tens digit when there is one to edit; otherwise it jumps to
                // the maximum. Right goes back to the units digit, or from there jumps to 1.
                if (digitFocus == 0 && maxQuantity >= 10) {
                    digitFocus = 1;
                    break;
                }
                totalCount = maxQuantity;
                baseY = pricePerUnit * totalCount;
                break;
            case -4:
                if (digitFocus == 1) {
                    digitFocus = 0;
                    break;
                }
                totalCount = 1;
                baseY = pricePerUnit * totalCount;
                break;
            case -7:
                cursorMode = 1;
                break;
            case -5:
            case -6:
                // Guard for a zero count; the up, down and jump keys never set it below 1, but an
                // item whose stack limit or held count is 0 leaves maxQuantity at 0.
                if (totalCount == 0) {
                    MainCanvas.startText(new String[] { "数量不能为0！" });
                    return;
                }
                // cursorMode is set before any message so the dialog is already closed when it
                // shows.
                cursorMode = 1;
                if (MainCanvas.currentState == 53) {
                    // Buying: with too little gold a message is shown. Otherwise the items are
                    // added only if GameView.hasRoom accepts the quantity, and baseY gold is then
                    // charged.
                    if (GameView.gold < baseY) {
                        MainCanvas.startText(new String[] { "金钱不足！" });
                        if (Config.flags[6] == 1) {
                            MainCanvas.instance.scene.selectEntry(3);
                        }
                    } else {
                        short[] slot = (short[]) items.elementAt(cellHits[selected]);
                        byte kind = GameView.kindOf(slot[1]);
                        short index = GameView.indexOf(slot[1]);
                        if (GameView.hasRoom(kind, index, totalCount)) {
                            GameView.addItem(kind, index, totalCount, true);
                            GameView.addGold(-baseY);
                            IconDef itemDef = GameView.itemByKind(kind, index);
                            MainCanvas.startText(new String[] {
                                    new StringBuffer().append("购入").append(totalCount).append("个")
                                            .append(itemDef.name).toString(),
                                    new StringBuffer().append("消费").append(baseY).append("金").toString()
                            });
                        }
                    }
                } else {
                    short[] slot = (short[]) items.elementAt(cellHits[selected]);
                    // Selling: the quantity is clamped to the held count and removed from the
                    // stack. The tab is then rebuilt, because its positions come from the current
                    // inventory, and baseY gold is paid.
                    totalCount = Math.min(totalCount, slot[2]);
                    baseY = totalCount * pricePerUnit;
                    GameView.reduceSlot(cellHits[selected], totalCount);
                    loadCategory(focusIndex);
                    updateSortedDescription();
                    GameView.addGold(baseY);
                    IconDef itemDef = GameView.itemOf(slot);
                    MainCanvas.startText(new String[] {
                            new StringBuffer().append("卖出").append(totalCount).append("个")
                                    .append(itemDef.name).toString(),
                            new StringBuffer().append("得到").append(baseY).append("金").toString()
                    });
                }
                cursorMode = 1;
                break;
            }
            break;
        }
    }

    static final int HIGHLIGHT_COLOR = 12309122;

    /**
     * Paints the forge: an eight-cell grid of owned equipment, a preview figure, the selected
     * item's level and stat, and, when a recipe exists, the next level, its stat, effects,
     * material, success chance and fee.
     */
    public static void drawCraftPanel() {
        final int centerX = MapView.viewX + offsetX;
        final int topY = MapView.viewY + offsetY;

        drawFrame(centerX, topY, 10000);
        drawHintIcon(2, centerX + 42, topY - 1);


        Painter.drawRoundRect(centerX + 18, topY + 24, 91, 44,
                    4, 4, true, (byte) 0, 9858120,
                    10000);
        Painter.drawRoundRect(centerX + 18, topY + 24, 91, 44,
                    4, 4, false, (byte) 0, 5847588,
                    10000);
        for (int i = 0; i < 8; i++) {
            Painter.drawImageCell(11, 1, centerX + 21 + 20 * (i % 4), topY + 27 + 20 * (i / 4),
                    3, 1, 2, 0, (byte) 0, (byte) 0,
                    10000);
            // Cells past the end of the list stay empty.
            if (scrollTop + i >= cellHits.length) {
                continue;
            }
            // Each entry of GameView.slots is a short[]; index 1 is the item id and index 2 is the
            // stack count drawn at the cell's lower right.
            final short[] kind = (short[]) GameView.slots.elementAt(cellHits[i + scrollTop]);
            final IconDef def = GameView.itemOf(kind);
            drawGridItem(centerX + 23 + 20 * (i % 4), topY + 29 + 20 * (i / 4),
                    def.iconId, 10000);
            Painter.drawNumber(kind[2], 11, 59,
                    centerX + 38 + 20 * (i % 4), topY + 44 + 20 * (i / 4),
                    10, 0, (byte) 8, 10000);
        }
        drawVerticalScrollBar(centerX + 106, topY + 28, 38, 3,
                    (cellHits.length + 3) / 4, selected / 4,
                    10000);
        drawWaveOffset(centerX + 32 + selected % 4 * 20,
                topY + 18 + (selected - scrollTop) / 4 * 20,
                10000);
        if (previewParts != null) {
            Painter.drawParts(previewParts, PakLoader.roleFrames, PakLoader.roleClips,
                    centerX + 108, topY + 70 + MainCanvas.globalTick / 2 % 3, MainCanvas.globalTick / 2 % 3,
                    false, (byte) 2, 10000);
        }
        drawHorizontalTiles(centerX + 22, topY + 72, 15);
        Painter.drawRoundRect(centerX + 21, topY + 77, 134, 60,
                    4, 4, true, (byte) 0, 9858120,
                    10000);
        Painter.drawRoundRect(centerX + 21, topY + 77, 134, 60,
                    4, 4, false, (byte) 0, 5847588,
                    10000);
        Painter.drawRoundRect(centerX + 20, topY + 139, 136, 42,
                    4, 4, true, (byte) 0, 9858120,
                    10000);
        Painter.drawRoundRect(centerX + 20, topY + 139, 136, 42,
                    4, 4, false, (byte) 0, 5847588,
                    10000);
        if (selected < cellHits.length) {
            final short[] kind = (short[]) items.elementAt(cellHits[selected]);
            final Sprite item = GameView.equipments[GameView.indexOf(kind[1])];
            String name = item.name;
            int level = 0;
            // A trailing "+N" in the name is the current forge level
            if (name.charAt(name.length() - 2) == '+') {
                // Subtracting 48 turns the digit character into its value, so '2' gives 2; the
                // suffix is then cut from the name.
                level = name.charAt(name.length() - 1) - 48;
                name = name.substring(0, name.length() - 2);
            }
            Painter.drawText(name, centerX + 24, topY + 90, (byte) 1,
                                    65526, 10000);
            // The level badge starts right after the name, assuming every character is
            // MainCanvas.CHAR_WIDTH wide.
            int levelX = centerX + 24 + name.length() * MainCanvas.CHAR_WIDTH;
            // The current level badge takes 14 pixels, and 4 more separate it from the next-level
            // badge.
            if (level > 0) {
                levelX += 2;
                Painter.drawImageRegion(11, 5, levelX, topY + 85, 70, 0, 7, 11, (byte) 0, (byte) 0, 10000);
                Painter.drawImageRegion(11, 5, levelX + 7, topY + 85, 7 * level, 0, 7, 11, (byte) 0, (byte) 0, 10000);
                levelX += 14;
            }
            levelX += 4;
            // A positive attack picks the first stat label and value; otherwise defense is shown with
            // the other label.
            if (item.attack > 0) {
                Painter.drawImage(11, 61, centerX + 26, topY + 103, (byte) 0, (byte) 0, 10000);
                Painter.drawImageRegion(11, 5, centerX + 50, topY + 105, 70, 0, 7, 11, (byte) 0, (byte) 0, 10000);
                Painter.drawNumber(item.attack, 11, 5, centerX + 57, topY + 105, 11, 0, (byte) 0, 10000);
            }
            else {
                Painter.drawImage(11, 62, centerX + 26, topY + 103, (byte) 0, (byte) 0, 10000);
                Painter.drawImageRegion(11, 5, centerX + 50, topY + 105, 70, 0, 7, 11, (byte) 0, (byte) 0, 10000);
                Painter.drawNumber(item.defense, 11, 5, centerX + 57, topY + 105, 11, 0, (byte) 0, 10000);
            }
            // recipeRow is -1 when the selected item has no recipe; then only its current effects
            // are shown.
            if (recipeRow != -1) {
                // Recipe columns read here: [0] result equipment id, [2] fee, [3] success chance,
                // [6] material item id, [7] material amount.
                final short id = Crafting.recipes[recipeRow][0];
                final short successChance = Crafting.recipes[recipeRow][3];
                final short craftFee = Crafting.recipes[recipeRow][2];
                final short itemId = Crafting.recipes[recipeRow][6];
                final short amount = Crafting.recipes[recipeRow][7];
                final Sprite outItem = GameView.equipments[GameView.indexOf(id)];
                final IconDef needDef = GameView.items[GameView.indexOf(itemId)];
                Painter.drawImage(11, 60, levelX, topY + 85, (byte) 0, (byte) 0, 10000);
                Painter.drawImageRegion(11, 68, levelX + 23, topY + 85, 70, 0, 7, 11, (byte) 0, (byte) 0, 10000);
                // The next-level digit is level + 1, taken from the digit strip at 7 pixels per
                // digit.
                Painter.drawImageRegion(11, 68, levelX + 30, topY + 85, 7 * (level + 1), 0, 7, 11, (byte) 0, (byte) 0, 10000);
                Painter.drawImage(11, 60, centerX + 88, topY + 105, (byte) 0, (byte) 0, 10000);
                Painter.drawImageRegion(11, 68, centerX + 110, topY + 105, 70, 0, 7, 11, (byte) 0, (byte) 0, 10000);
                if (outItem.attack > 0) {
                    Painter.drawNumber(outItem.attack, 11, 68, centerX + 117, topY + 105, 12, 0, (byte) 0, 10000);
                }
                else {
                    Painter.drawNumber(outItem.defense, 11, 68, centerX + 117, topY + 105, 12, 0, (byte) 0, 10000);
                }
                drawRecipeSlots(outItem, centerX + 26, topY + 121, 10000);
                drawGridItem(centerX + 26, topY + 145, needDef.iconId, 10000);
                Painter.drawText(needDef.name + " x " + amount, centerX + 46, topY + 152, (byte) 1,
                                        65526, 10000);
                Painter.drawImage(11, 63, centerX + 23, topY + 164, (byte) 0, (byte) 0, 10000);
                Painter.drawImage(11, 29, centerX + 97, topY + 163, (byte) 0, (byte) 0, 10000);
                drawHorizontalTiles(centerX + 72, topY + 177, 3);
                drawHorizontalTiles(centerX + 118, topY + 177, 4);
                drawNumber(successChance, 0, centerX + 72, topY + 166, 10000);
                Painter.drawNumber(craftFee, 11, 6, centerX + 135, topY + 166, 11, 0, (byte) 3, 10000);
            }
            else {
                drawRecipeSlots(item, centerX + 26, topY + 121, 10000);
            }
            // craftState 1 shows the plain confirmation; 2 shows the offer to buy the missing
            // materials for craftCost gold.
            if (craftState == 1) {
                drawMessageBox("确定锻造？", new String[] { "是", "否" }, 10002);
            }
            else if (craftState == 2) {
                drawTwoSectionMenu(new String[] { "材料不足！花费", craftCost + "金补齐材料", "并确保锻造成功" }, new String[] { "是", "否" },
                        10002);
            }
        }
        drawGoldLabel();
        drawTopBar(centerX, topY, 10000);
        drawScrollArrows(true, true);
    }

    /**
     * Keys for the forge, by craftState: in 0 the grid and confirm, in 1 and 2 the yes/no dialog.
     */
    static void handleCraftInput(final int key) {
        final int len = cellHits.length;
        switch (craftState) {
            case 0: {
                switch (key) {
                    case -7: {
                        MainCanvas.setState((byte) 7);
                        MainCanvas.stateTicks = 2;
                        break;
                    }
                    case -5:
                    case -6: {
                        if (recipeRow != -1) {
                            // Confirm starts from the fee. If materials are missing, their cost is
                            // added and the sum doubled, so a fee of 300 with 200 missing gives
                            // (300 + 200) * 2 = 1000.
                            craftCost = Crafting.recipes[recipeRow][2];
                            if (Crafting.canCraft(Crafting.recipes[recipeRow])) {
                                craftState = 1;
                                break;
                            }
                            // Missing materials are bought with gold at double price
                            craftCost += Crafting.missingCost(Crafting.recipes[recipeRow]);
                            craftCost *= 2;
                            craftState = 2;
                            break;
                        }
                        break;
                    }
                    case -4: {
                        // Grid moves follow the skill shop, four columns with two visible rows,
                        // and each move refreshes the recipe and the preview.
                        selected = (selected / 4 * 4) + ((selected + 1) % 4);
                        updateSelection();
                        break;
                    }
                    case -3: {
                        selected = (selected / 4 * 4) + ((selected + 3) % 4);
                        updateSelection();
                        break;
                    }
                    case -2: {
                        if (selected < Math.max((len - 1) / 4 * 4, 4)) {
                            selected += 4;
                        }
                        if (selected >= scrollTop + 4) {
                            scrollTop = (selected - 4) / 4 * 4;
                        }
                        updateSelection();
                        break;
                    }
                    case -1: {
                        if (selected > 3) {
                            selected -= 4;
                        }
                        if (selected < scrollTop) {
                            scrollTop = selected / 4 * 4;
                        }
                        updateSelection();
                        break;
                    }
                }
                break;
            }
            case 1:
            case 2: {
                switch (key) {
                    case -7: {
                        craftState = 0;
                        confirmChoice = 0;
                        break;
                    }
                    case -5:
                    case -6: {
                        if (confirmChoice == 0) {
                            // The third argument tells tryCraft whether the missing-material
                            // purchase was the one accepted.
                            Crafting.tryCraft(Crafting.recipes[recipeRow], craftCost, craftState == 2);
                            craftState = 0;
                            confirmChoice = 0;
                            // reset false keeps the cursor near the same cell, clamped by clipRect
                            // to the new list length.
                            setItems(GameView.slots, GameView.slotsOfKind(1), false);
                            updateSelection();
                            break;
                        }
                        craftState = 0;
                        confirmChoice = 0;
                        break;
                    }
                    case -2:
                    case -1: {
                        confirmChoice = (byte) ((confirmChoice == 0) ? 1 : 0);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Draws up to two effect labels of an equipment side by side, advancing x by each label's
     * width; the last parameter is the depth.
     */
    static void drawRecipeSlots(final Sprite item, int x, final int y, final int clip) {
        if (item.frameData == null) {
            return;
        }
        for (int i = 0; i < 2; ++i) {
            if (i >= item.frameData.length) {
                continue;
            }
            final short kind = item.frameData[i][0];
            final short idx = item.frameData[i][1];
            final short flatAmount = item.frameData[i][2];
            // Type 3 has a 60-pixel label and no value.
            if (kind == 3) {
                Painter.drawImageRegion(11, 65, x, y, 0, 30, 60, 15, (byte) 0, (byte) 0, clip);
                x += 60;
            } else {
                if (kind < 9) {
                    int labelRow = kind;
                    // Types 0 .. 8 use 15-pixel rows of image 64. Type 3 lives in image 65, so the
                    // types above it move up one row; type 5 uses row 4.
                    if (kind > 3) {
                        labelRow = kind - 1;
                    }
                    Painter.drawImageRegion(11, 64, x, y, 0, 15 * labelRow, 30, 15, (byte) 0, (byte) 0, clip);
                    x += 30;
                } else {
                    // Types 9 and up use row kind - 9 of image 65, 60 pixels wide.
                    Painter.drawImageRegion(11, 65, x, y, 0, 15 * (kind - 9), 60, 15, (byte) 0, (byte) 0, clip);
                    x += 60;
                }
                Painter.drawImageRegion(11, 68, x, y + 2, 70, 0, 7, 11, (byte) 0, (byte) 0, clip);
                // A positive flat amount is drawn as a plain number. Otherwise the percent value
                // is drawn with its suffix tile, which takes 7 more pixels.
                if (flatAmount > 0) {
                    Painter.drawNumber(flatAmount, 11, 68, x + 7, y + 2, 12, 0, (byte) 0, clip);
                } else {
                    drawNumber(idx, 1, x + 7, y + 2, clip);
                    x += 7;
                }
                x += 30;
            }
        }
    }

    /**
     * Sets recipeRow to the recipe for the selected entry, or -1 with no preview when the
     * selection is past the list.
     */
    static void updateSelection() {
        if (selected < cellHits.length) {
            final short[] entry = (short[]) items.elementAt(cellHits[selected]);
            recipeRow = (short) Crafting.findRecipeIndex(entry[1]);
            final Fighter player = GameView.actors[0];
            previewParts = null;
            previewParts = new short[5];
            byte shownWeaponKind = 0;
            final Sprite item = (Sprite) GameView.itemOf(entry);
            final byte dir = item.direction;
            byte pos = -1;
            // Same slot search as the inventory screen, but always in row 0 of
            // PakLoader.bodyMotions.
            for (byte i = 0; i < PakLoader.bodyMotions[0].length; i = (byte) (i + 1)) {
                for (byte j = 0; j < PakLoader.bodyMotions[0][i].length; j = (byte) (j + 1)) {
                    if (PakLoader.bodyMotions[0][i][j] == dir) {
                        pos = i;
                        break;
                    }
                }
                if (pos != -1) {
                    break;
                }
            }
            // The preview wears the selected item in its own slot and the equipped items elsewhere
            if (pos == 0) {
                shownWeaponKind = item.kind;
            } else if (player.equips[0] != null) {
                shownWeaponKind = ((Sprite) GameView.itemOf(player.equips[0])).kind;
            }
            // Part ids are a base plus a kind: 14000 for slot 0, 15000 for slot 2 and 12000 for
            // slot 1. A kind 3 item for slot 0 gives 14003, and an empty slot uses kind 0.
            previewParts[2] = (short) (14000 + shownWeaponKind);
            byte shownArmorKind = 0;
            if (pos == 2) {
                shownArmorKind = item.kind;
            } else if (player.equips[2] != null) {
                shownArmorKind = ((Sprite) GameView.itemOf(player.equips[2])).kind;
            }
            previewParts[3] = (short) (15000 + shownArmorKind);
            byte shownHeadKind = 0;
            if (pos == 1) {
                shownHeadKind = item.kind;
            } else if (player.equips[1] != null) {
                shownHeadKind = ((Sprite) GameView.itemOf(player.equips[1])).kind;
            }
            previewParts[0] = (short) (12000 + shownHeadKind);
            // Parts 1 and 4 always use the base ids 13000 and 16000.
            previewParts[1] = 13000;
            previewParts[4] = 16000;
        } else {
            recipeRow = -1;
            previewParts = null;
        }
    }

    static void drawNumber(final int value, final int mode, final int x, final int y, final int clip) {
        int digitCount = 1;
        int nextPower = 10;
        // digitCount counts decimal digits, e.g. 250 gives 3, so the suffix tile follows the digits at 6
        // or 7 pixels each. Values of zero or less count as one digit.
        while (value >= nextPower) {
            nextPower = nextPower * 10;
            digitCount++;
        }
        // Mode 0 uses image 6, with 6-pixel digits and the suffix at x 60; mode 1 uses image 68,
        // with 7-pixel digits and the suffix at x 77.
        if (mode == 0) {
            Painter.drawNumber(value, 11, 6, x, y, 11, 0, (byte) 0, clip);
            Painter.drawImageRegion(11, 6, x + digitCount * 6, y, 60, 0, 6, 11, (byte) 0, (byte) 0, clip);
        } else {
            Painter.drawNumber(value, 11, 68, x, y, 12, 0, (byte) 0, clip);
            Painter.drawImageRegion(11, 68, x + digitCount * 7, y, 77, 0, 7, 11, (byte) 0, (byte) 0, clip);
        }
    }

    static void showHelp() {
        MainCanvas.startText(new String[] { "#A金#B钱#C不#D足#W#A金#B钱#C不#D足#Wyy#A金#B钱#C不#D足#W！xxxxxxxx" });
    }

    /**
     * Paints three settings rows 50 pixels apart: the HP and MP thresholds and the sound volume.
     * Each row has its value and a 112-pixel bar scaled by value / 100, so 70 fills 78 pixels.
     */
    static void drawSettingsPanel() {
        final int centerX = MapView.viewX + offsetX;
        final int topY = MapView.viewY + offsetY;

        drawFrame(centerX, topY, 10000);

        Painter.drawImageRegion(11, 69, centerX + 25, topY + 35, 0, 0, 47, 11, (byte) 0, (byte) 0, 10000);
        Painter.drawImageRegion(11, 69, centerX + 100, topY + 35, 0, 22, 47, 11, (byte) 0, (byte) 0, 10000);
        Painter.drawNumber(GameView.HP_THRESHOLD, 11, 68, centerX + 93, topY + 35, 12, 0, (byte) 6, 10000);
        Painter.drawImageRegion(11, 68, centerX + 93, topY + 35, 77, 0, 7, 11, (byte) 0, (byte) 0, 10000);
        Painter.drawRect(centerX + 32, topY + 57,
                112 * GameView.HP_THRESHOLD / 100, 4, true, (byte) 0,
                15675954, 10000);
        Painter.drawRoundRect(centerX + 30, topY + 55,
                115, 7, 6, 6, false, (byte) 0,
                0, 10000);
        Painter.drawImageRegion(11, 69, centerX + 25, topY + 85, 0, 11, 47, 11, (byte) 0, (byte) 0, 10000);
        Painter.drawImageRegion(11, 69, centerX + 100, topY + 85, 0, 33, 47, 11, (byte) 0, (byte) 0, 10000);
        Painter.drawNumber(GameView.MP_THRESHOLD, 11, 68, centerX + 93, topY + 85, 12, 0, (byte) 6, 10000);
        Painter.drawImageRegion(11, 68, centerX + 93, topY + 85, 77, 0, 7, 11, (byte) 0, (byte) 0, 10000);
        Painter.drawRect(centerX + 32, topY + 107,
                112 * GameView.MP_THRESHOLD / 100, 4, true, (byte) 0,
                40191, 10000);
        Painter.drawRoundRect(centerX + 30, topY + 105,
                115, 7, 6, 6, false, (byte) 0,
                0, 10000);
        Painter.drawImageRegion(11, 69, centerX + 25, topY + 135, 0, 44, 47, 11, (byte) 0, (byte) 0, 10000);
        Painter.drawNumber(Sound.volume, 11, 68, centerX + 93, topY + 135, 12, 0, (byte) 6, 10000);
        Painter.drawImageRegion(11, 68, centerX + 93, topY + 135, 77, 0, 7, 11, (byte) 0, (byte) 0, 10000);
        Painter.drawRect(centerX + 32, topY + 157,
                112 * Sound.volume / 100, 4, true, (byte) 0,
                3014400, 10000);
        Painter.drawRoundRect(centerX + 30, topY + 155,
                115, 7, 6, 6, false, (byte) 0,
                0, 10000);
        // Blinking arrows on both sides and the cursor follow settingsRow.
        Painter.drawImageCell(11, 35, centerX + 18, topY + 53 + settingsRow * 50, 2, 1,
                MainCanvas.globalTick / 2 % 2, 0, (byte) 0, (byte) 1, 10000);
        Painter.drawImageCell(11, 35, centerX + 150, topY + 53 + settingsRow * 50, 2, 1,
                MainCanvas.globalTick / 2 % 2, 0, (byte) 0, (byte) 0, 10000);
        drawWaveOffset(centerX + 148, topY + 25 + settingsRow * 50, 10000);
        drawTopBar(centerX, topY, 10000);
        drawScrollArrows(false, true);
    }

    /**
     * Keys for the settings: up and down pick the row, left and right change its value, back
     * returns to the previous state.
     */
    static void adjustSettings(final int key) {
        switch (key) {
            case -7: {
                MainCanvas.setState(MainCanvas.previousState);
                break;
            }
            case -2: {
                // Rows wrap; (row + 2) % 3 steps up.
                settingsRow = (byte) ((settingsRow + 1) % 3);
                break;
            }
            case -1: {
                settingsRow = (byte) ((settingsRow + 2) % 3);
                break;
            }
            case -4: {
                switch (settingsRow) {
                    case 0: {
                        // The thresholds move in steps of 10 within 10 .. 90; the volume moves by
                        // 20 through Sound.setVolume.
                        GameView.HP_THRESHOLD = (byte) Math.min(GameView.HP_THRESHOLD + 10, 90);
                        break;
                    }
                    case 1: {
                        GameView.MP_THRESHOLD = (byte) Math.min(GameView.MP_THRESHOLD + 10, 90);
                        break;
                    }
                    case 2: {
                        Sound.setVolume(Sound.volume + 20);
                        break;
                    }
                }
                break;
            }
            case -3: {
                switch (settingsRow) {
                    case 0: {
                        GameView.HP_THRESHOLD = (byte) Math.max(GameView.HP_THRESHOLD - 10, 10);
                        break;
                    }
                    case 1: {
                        GameView.MP_THRESHOLD = (byte) Math.max(GameView.MP_THRESHOLD - 10, 10);
                        break;
                    }
                    case 2: {
                        Sound.setVolume(Sound.volume - 20);
                        break;
                    }
                }
                break;
            }
        }
    }

    static void drawTextPanel() {
        final int centerX = MapView.viewX + offsetX;
        final int topY = MapView.viewY + offsetY;

        drawFrame(centerX, topY, 10000);
        // A 138 by 166 text area, centred: 88 - 138 / 2 = 19 pixels in from the panel edge.
        final int w = 138;
        final int h = 166;
        final int containerx = centerX + 88 - w / 2;
        final int containery = topY + 21;
        drawScrollList(helpLines, containerx, containery, w, h, 19, 10000);
        drawTopBar(centerX, topY, 10000);
        drawScrollArrows(false, true);
    }

    static void handleScroll(final int key) {
        switch (key) {
            case -7: {
                MainCanvas.setState(MainCanvas.previousState);
                break;
            }
            case -2: {
                // These set a direction that drawScrollList keeps applying every frame until
                // resetScroll clears it.
                actionState = 1;
                break;
            }
            case -1: {
                actionState = -1;
                break;
            }
        }
    }

    static void resetScroll() {
        actionState = 0;
    }

    /**
     * Draws strings wrapped into a clipped box and scrolled by textScrollY, then draws the scroll
     * bar and applies one frame of scrolling.
     */
    public static void drawScrollList(final String[] txt, final int x, final int y, final int width, final int height, final int rowHeight, final int clip) {
        // Each string is wrapped by character count, (width - 4) / CHAR_WIDTH, and the next one
        // starts below the lines already drawn.
        final int charsPerLine = (width - 4) / MainCanvas.CHAR_WIDTH;
        Painter.setClip(x, y, width, height, clip);
        final int baseY = y - textScrollY;
        int linesDrawn = 0;
        for (int i = 0; i < txt.length; ++i) {
            linesDrawn += drawWrappedText(txt[i], x, baseY + linesDrawn * rowHeight,
                                    rowHeight, 5640706,
                                    clip, charsPerLine, (byte) 0);
        }
        Painter.setClip(MapView.viewX, MapView.viewY, 240, 320, clip);
        final int totalHeight = linesDrawn * rowHeight;
        // The bar gets content height - box height + 1 positions with one visible, so it hides
        // when the text fits.
        drawVerticalScrollBar(x + width, y, height, 1,
                                totalHeight - height + 1, textScrollY, clip);
        // flagHover is tested before clamping, so it turns true as soon as a step reaches the end.
        // The final max also covers text shorter than the box, where min gives a negative offset.
        textScrollY += actionState * 5;
        flagHover = (textScrollY >= totalHeight - height);
        textScrollY = Math.min(totalHeight - height, textScrollY);
        textScrollY = Math.max(0, textScrollY);
    }

    static void drawExitConfirm() {
        final int centerX = MapView.viewX + offsetX;
        final int topY = MapView.viewY + offsetY;

        drawFrame(centerX, topY, 10000);
        if (MainCanvas.previousState == 2) {
            Painter.drawText("是否退出游戏？", centerX + 88, topY + 102,
                                    (byte) 4,
                                    5640706, 10000);
        } else {
            Painter.drawText("是否返回主菜单？", centerX + 88, topY + 102 - 10,
                                    (byte) 4,
                                    5640706, 10000);
            Painter.drawText("未保存进度将丢失", centerX + 88, topY + 102 + 10,
                                    (byte) 4,
                                    5640706, 10000);
        }
        drawTopBar(centerX, topY, 10000);
        drawScrollArrows(true, true);
    }

    static void handleConfirmInput(final int key) {
        switch (key) {
            case -7: {
                MainCanvas.setState(MainCanvas.previousState);
                break;
            }
            case -6:
            case -5: {
                // From state 2, confirm switches to state 17; otherwise it calls
                // GameView.instance.launch(5, 2).
                if (MainCanvas.previousState == 2) {
                    MainCanvas.setState((byte) 17);
                    break;
                }
                GameView.instance.launch((byte) 5, (byte) 2);
                break;
            }
        }
    }

    static void drawAboutPanel() {
        final int centerX = MapView.viewX + offsetX;
        final int topY = MapView.viewY + offsetY;

        drawFrame(centerX, topY, 10000);
        final int w = 138;
        final int h = 166;
        final int containerx = centerX + 88 - w / 2;
        final int containery = topY + 21;
        drawScrollList(aboutLines, containerx, containery, w, h, 19, 10000);
        drawTopBar(centerX, topY, 10000);
        drawScrollArrows(false, true);
    }

    static void handleScrollKey(final int key) {
        handleScroll(key);
    }

    public static void drawFrame(final int centerX, final int topY, final int clip) {
        // Dims the whole view with 2013265920 (0x78000000) at depth 9999. It then draws the
        // panel's left half, and the same image again at x + panelWidth with other transform flags
        // for the right half. The parameter named clip is the depth.
        Painter.fillRect(MapView.viewX, MapView.viewY, 240, 320,
                                    2013265920, 9999);
        Painter.drawImage(11, 31, centerX + 12, topY + 19, (byte) 0, (byte) 0, clip);
        Painter.drawImage(11, 30, centerX, topY, (byte) 0, (byte) 0, clip);
        Painter.drawImage(11, 30, centerX + panelWidth, topY, (byte) 6, (byte) 1, clip);
    }

    static byte scrollPause;
    static boolean active;

 
    public static void drawTopBar(int x, int y, int part) {
        Painter.drawImage(11, 17, x, y + 5, (byte) 0, (byte) 0, part);
        // Placed at x + 178, y + 204, the panel's bottom-right corner; 204 is panelHeight.
        Painter.drawImage(11, 18, x + 176 + 2, y + 180 + 24, (byte) 8, (byte) 0, part);
    }


    private static void drawButtonLabel(int index, int x, int y) {
        // index picks one of the seven title cells: 0 inventory, 1 status, 2 skills, 3 tasks, 4
        // map, 5 achievements, 6 system, as the screens here pass them.
        Painter.drawImageCell(11, 19, x, y, titleSheetCols, titleSheetRows, 0, index, (byte) 0, (byte) 0, 10000);
    }


    private static void drawHintIcon(int index, int x, int y) {
        // Cells 0, 1 and 2 are used by the skill shop, the buy and sell shop and the forge.
        Painter.drawImageCell(11, 70, x, y, 1, 3, 0, index, (byte) 0, (byte) 0, 10000);
    }


    private static void drawByteSelector(byte[] values, int selectedIndex, int x, int y) {
        for (int i = 0; i < values.length; i++) {
            // One entry per value, chargeCost pixels apart; the selected entry uses cell column 1.
            Painter.drawImageCell(11, 4, x + i * chargeCost, y, bonusTier, bonusRate, i == selectedIndex ? 1 : 0, 0, (byte) 2, (byte) 0, 10000);
            Painter.drawImageCell(11, 20, x + i * chargeCost + 2, y - 2, cursorMode, cooldownTicks, i == selectedIndex ? 1 : 0, values[i], (byte) 2, (byte) 0, 10000);
        }
    }


    public static void drawPageArrows(boolean leftVisible, boolean rightVisible, int phase) {
        // Arrows at the bottom corners of the view; each phase step moves them 7 pixels outward.
        int left = MapView.viewX;
        int y = MapView.viewY + 320 - 3;
        if (leftVisible) {
            Painter.drawImageRegion(11, 33, left - phase * 7, y, 15, 0, 37, 19, (byte) 2, (byte) 0, 10000);
            Painter.drawImageRegion(11, 32, left + 2 - phase * 7, y - 2, 15, 0, 19, 14, (byte) 2, (byte) 0, 10000);
        }
        if (rightVisible) {
            Painter.drawImageRegion(11, 33, left + 240 + phase * 7, y, 15, 0, 37, 19, (byte) 8, (byte) 1, 10000);
            Painter.drawImageRegion(11, 32, left + 240 + phase * 7 - 4, y - 2, 0, 0, 15, 14, (byte) 8, (byte) 0, 10000);
        }
    }


    public static void drawPageArrowsDefault(boolean leftVisible, boolean rightVisible) {
        drawPageArrows(leftVisible, rightVisible, 0);
    }


    public static void drawScrollArrows(boolean leftVisible, boolean rightVisible) {
        int x = MapView.viewX + offsetX;
        // 4 pixels above the panel bottom, 8 pixels in from each side.
        int y = MapView.viewY + offsetY + 180 + 24 - 4;
        if (leftVisible) {
            Painter.drawImageRegion(11, 32, x + 8, y, 15, 0, 19, 14, (byte) 2, (byte) 0, 10000);
        }
        if (rightVisible) {
            Painter.drawImageRegion(11, 32, x + panelWidth - 8, y, 0, 0, 15, 14, (byte) 8, (byte) 0, 10000);
        }
    }


    private static void drawGoldLabel() {
        // Centred on the panel's bottom edge.
        int x = MapView.viewX + offsetX + 88;
        int y = MapView.viewY + offsetY + 180 + 24 - 6;
        Painter.drawImage(11, 13, x - 41, y, (byte) 2, (byte) 0, 10000);
        Painter.drawNumber(GameView.gold, 11, 28, x + 12, y - 2, 10, -1, (byte) 5, 10000);
    }


    private static void drawGoldLabelAt(int x, int y) {
        Painter.drawImage(11, 13, x, y, (byte) 2, (byte) 0, 10000);
        Painter.drawNumber(GameView.gold, 11, 28, x + 53, y - 2, 10, -1, (byte) 5, 10000);
    }


   
    private static void drawPlayerList(Fighter unit, int selectedIndex, int x, int y) {
        Painter.drawRoundRect(x, y, 170, 83, 4, 4, true, (byte) 0, colorText, 10000);
        // Four equipment rows 20 pixels apart; the selected row uses button image 22 instead of
        // 19.
        for (int i = 0; i < 4; i++) {
            Painter.drawRect(x + 3, y + 2 + i * 20 + 2, 15, 15, true, (byte) 0, colorHighlight, 10000);
            Painter.drawImageCell(11, 15, x + 3, y + 2 + i * 20 + 2, 4, 1, i, 0, (byte) 0, (byte) 0, 10000);
            drawDoubleButton(11, i == selectedIndex ? 22 : 19, x + 21, y + 2 + i * 20, 146, 19, 10000);
            if (unit.equips[i] != null) {
                // selectedTextColor is passed in place of 0 to mark the selected row's icon.
                Painter.drawText(GameView.itemOf(unit.equips[i]).name, x + 21 + 73, y + 2 + i * 20 + 9, (byte) 4, i == selectedIndex ? selectedTextColor : 0, 10000);
            }
        }
    }


    private static void drawStatBars(Fighter actor, int x, int y, int width, int height, int step) {
        // Four bars stacked upward, step pixels apart: health at the top, then mana and gauge, and
        // experience at y.
        drawStatBar(1, x, y - step * 3, width, height, actor.hp, actor.maxHp);
        drawStatBar(2, x, y - step * 2, width, height, actor.mp, actor.maxMp);
        drawStatBar(3, x, y - step, width, height, actor.gauge, actor.maxGauge);
        drawStatBar(4, x, y, width, height, actor.exp, actor.expNeeded);
    }


    static void drawStatBar(int clipIndex, int x, int y, int width, int height, int value, int max) {
        int half = width / 2;
        Painter.drawImageRegion(11, 21, x, y, PakLoader.clipTable[0][0], PakLoader.clipTable[0][1], half, PakLoader.clipTable[0][3], (byte) 2, (byte) 0, 10000);
        Painter.drawImageRegion(11, 21, x + half, y, PakLoader.clipTable[0][0], PakLoader.clipTable[0][1], half, PakLoader.clipTable[0][3], (byte) 2, (byte) 1, 10000);
        if (max == 0) {
            return;
        }
        // Each half of the fill is value * (width - 2 * barPadX) / max / 2, so with width 100,
        // value 50 and max 100 each half is 24 pixels. The empty frame is drawn even when max is
        // 0.
        int fill = value * (width - barPadX * 2) / max / 2;
        Painter.drawImageRegion(11, 21, x + barPadX, y - barPadY, PakLoader.clipTable[clipIndex][0], PakLoader.clipTable[clipIndex][1], fill, PakLoader.clipTable[clipIndex][3], (byte) 2, (byte) 0, 10000);
        Painter.drawImageRegion(11, 21, x + barPadX + fill, y - barPadY, PakLoader.clipTable[clipIndex][0], PakLoader.clipTable[clipIndex][1], fill, PakLoader.clipTable[clipIndex][3], (byte) 2, (byte) 1, 10000);
        drawProgressBar(value, max, 11, 32, x + width / 2, y - height / 2, 0, 11, 10000);
    }


    private static void drawLabel(int x, int y, int reserved1, int reserved2) {
        Painter.drawImage(11, 16, x, y, (byte) 0, (byte) 0, 10000);
    }


    private static void drawCaption(int x, int y, int index) {
        Painter.drawImageCell(11, 12, x, y, hintX, hintY, 0, index, (byte) 0, (byte) 0, 10000);
    }


    private static void drawStatGrid(Fighter unit, int x, int y, int dx, int dy, int valueGap) {
        priceTable[0] = unit.attackPower;
        priceTable[1] = unit.defensePower;
        priceTable[2] = (short) unit.critPercent;
        priceTable[3] = (short) unit.dodge;
        // A 2 by 2 grid: index % 2 picks the column and index / 2 the row, in the order attack,
        // defence, critical, dodge.
        for (int i = 0; i < priceTable.length; i++) {
            Painter.drawImageCell(11, 13, x + dx * (i % 2), y + dy * (i / 2), cellOffsetX, cellOffsetY, i, 0, (byte) 0, (byte) 0, 10000);
            Painter.drawNumber(priceTable[i], 11, 29, x + dx * (i % 2) + valueGap, y + dy * (i / 2) + 2, 10, 0, (byte) 0, 10000);
        }
    }


    private static void drawProgressBar(int current, int max, int resId, int part, int centerX, int y, int plusGap, int maxGap, int color) {
        // The strip holds maxGap glyphs of equal width. Glyph 10 goes in the middle, current to
        // its left and max to its right; the last parameter is the depth.
        int segWidth = Painter.getImage(resId, part).getWidth() / maxGap;
        int segHeight = Painter.getImage(resId, part).getHeight();
        Painter.drawImageRegion(resId, part, centerX - segWidth / 2, y, 10 * segWidth, 0, segWidth, segHeight, (byte) 2, (byte) 0, color);
        Painter.drawNumber(current, resId, part, centerX - segWidth / 2 - plusGap, y, maxGap, plusGap, (byte) 8, color);
        Painter.drawNumber(max, resId, part, centerX - segWidth / 2 + segWidth + plusGap, y, maxGap, plusGap, (byte) 2, color);
    }


    private static void drawDoubleButton(int resId, int part, int x, int y, int width, int height, int color) {
        // The second copy at x + width uses other transform flags to form the right half.
        Painter.drawImage(resId, part, x, y, (byte) 0, (byte) 0, color);
        Painter.drawImage(resId, part, x + width, y, (byte) 6, (byte) 1, color);
    }


  
    private static void drawTextBox(int x, int y, int width, int height) {
        Painter.drawRoundRect(x, y, width, height, 4, 4, true, (byte) 0, borderColorLight, 10000);
        Painter.drawRoundRect(x, y, width, height, 4, 4, false, (byte) 0, borderColorDark, 10000);
        // The text area is the box less one pixel on each side.
        if (description != null) {
            drawScrollingMenu(description, x + 1, y + 1, width - 2, height - 2, selectedColor, 10000);
        }
    }


    private static void drawCharTextBox(int x, int y, int width, int height) {
        Painter.drawRoundRect(x, y, width, height, 4, 4, true, (byte) 0, borderColorLight, 10000);
        Painter.drawRoundRect(x, y, width, height, 4, 4, false, (byte) 0, borderColorDark, 10000);
        // Draws nothing while glyphRows[0] is null.
        if (glyphRows[0] != null) {
            drawScrollingText(glyphRows, x + 1, y + 1, width - 2, height - 2, boxCharsPerLine, 10000);
        }
    }


    private static void drawCard(int cx, int y, int iconIndex, int titleIndex) {
        // Centred on cx, with the size from dialogWidth and dialogHeight.
        int left = cx - dialogWidth / 2;
        Painter.drawImageBox(11, 27, left, y, dialogWidth, dialogHeight, true, 10000);
        Painter.drawRoundRect(left + 36, y + 14, 32, 16, 4, 4, true, (byte) 0, 13603393, 10000);
        Painter.drawNumber(iconIndex, 11, 28, left + 36 + 16, y + 14 + 8, 10, 1, (byte) 4, 10000);
        Painter.drawRoundRect(left + 15, y + 39, 74, 17, 4, 4, true, (byte) 0, 12755291, 10000);
        Painter.drawRoundRect(left + 15 + 1, y + 39 + 1, 72, 15, 4, 4, true, (byte) 0, 4727552, 10000);
        drawArrowPair(left + 52, y + 22, 18);
        Painter.drawImageCell(11, 23, left + 20, y + 41, 3, 1, 0, 0, (byte) 0, (byte) 0, 10000);
        Painter.drawNumber(titleIndex, 11, 30, left + 40, y + 43, 10, 1, (byte) 0, 10000);
    }


    private static void drawArrowPair(int cx, int cy, int offset) {
        // blink is 0 for three frames and 1 for three; while it is 0, the pair sits one pixel
        // further apart.
        int blink = GMIDlet.frameCount % 6 / 3;
        int gap = offset + (blink == 0 ? 1 : 0);
        Painter.drawImageRegion(11, 26, cx - gap - 9, cy - 7, blink * 9, 0, 9, 13, (byte) 0, (byte) 0, 10000);
        Painter.drawImageRegion(11, 26, cx + gap, cy - 7, blink * 9, 0, 9, 13, (byte) 0, (byte) 1, 10000);
    }


    public static void drawScrollingMenu(String[] lines, int x, int y, int width, int height, int color, int alpha) {
        Painter.setClip(x, y, width, height, alpha);
        // Fixed 17-pixel line height; the parameter named alpha is the depth.
        int lineHeight = 17;
        int visibleLines = height / lineHeight;
        int totalLines = lines.length;
        // A held key restarts the 20-frame pause and returns the text to the top.
        if (MainCanvas.keyHeld) {
            scrollPause = 20;
            autoScrollY = 0;
        }
        // Auto-scroll after a short pause, wrapping back below the box when the end is reached
        if (totalLines > visibleLines) {
            // scrollPause counts down the pause, and autoScrollY is the scroll offset in pixels. Both
            // are shared with drawScrollingText, so only one scrolling box should be active at a
            // time.
            if (scrollPause > 0) {
                scrollPause--;
            }
            if (scrollPause == 0) {
                autoScrollY++;
                // After scrolling 17 pixels per line past the end, the offset jumps to -height -
                // 5, so the text comes back in from below the box. With height 65, 3 lines fit, so
                // a 5-line text scrolls.
                if (autoScrollY >= 17 * totalLines) {
                    autoScrollY = -height - 5;
                }
            }
        }
        for (int i = 0; i < totalLines; i++) {
            // A '#' line takes its colour from Painter.markColor of the next character, and both
            // characters are dropped before drawing.
            if (lines[i].charAt(0) == '#') {
                Painter.drawText(lines[i].substring(2), x, y + lineHeight * i - autoScrollY, (byte) 0, Painter.markColor(lines[i].charAt(1)), alpha);
            } else {
                Painter.drawText(lines[i], x, y + lineHeight * i - autoScrollY, (byte) 0, color, alpha);
            }
        }
        Painter.setClip(MapView.viewX, MapView.viewY, 240, 320, alpha);
    }


    public static void drawScrollingText(char[][] lines, int x, int y, int width, int height, int charsPerLine, int alpha) {
        Painter.setClip(x, y, width, height, alpha);
        int lineHeight = 17;
        int visibleLines = height / lineHeight;
        // The line count is the character count divided by charsPerLine, rounded up, so 20
        // characters at 7 per line make 3.
        int totalLines = (lines[0].length + charsPerLine - 1) / charsPerLine;
        if (MainCanvas.keyHeld) {
            scrollPause = 20;
            autoScrollY = 0;
        }
        if (totalLines > visibleLines) {
            if (scrollPause > 0) {
                scrollPause--;
            }
            if (scrollPause == 0) {
                autoScrollY++;
                if (autoScrollY >= 17 * totalLines) {
                    autoScrollY = -height - 5;
                }
            }
        }
        Painter.drawChars(lines, x, y - autoScrollY, MainCanvas.CHAR_WIDTH, lineHeight, charsPerLine, (byte) 0, alpha);
        Painter.setClip(MapView.viewX, MapView.viewY, 240, 320, alpha);
    }


    public static void drawVerticalScrollBar(int x, int y, int height, int visible, int total, int selected, int color) {
        // Hidden when everything fits. Since every call here passes a visible of at least 1, total
        // is at least 2 past this point, and total - 1 cannot be zero.
        if (visible >= total) {
            return;
        }
        Painter.drawImageRegion(11, 21, x - barWidth, y, 0, 0, 4, 9, (byte) 0, (byte) 0, color);
        Painter.drawImageRegion(11, 21, x - barWidth, y + height - barInset, 0, 0, 4, 9, (byte) 0, (byte) 2, color);
        Painter.drawRect(x - barWidth, y + barInset, barWidth, height - barInset * 2, true, (byte) 0, 6833705, color);
        // Thumb position is y + 5 + (height - barInset - 10) * selected / (total - 1); with height
        // 58, total 3 and selected 2 it lands at y + 44.
        Painter.drawImageRegion(11, 21, x - barWidth, y + 5 + (height - barInset - 10) * selected / (total - 1), 4, 0, 4, 9, (byte) 0, (byte) 0, color);
    }


    public static int drawWrappedText(String text, int x, int y, int lineHeight, int color, int alpha, int charsPerLine, byte align) {
        // Cuts by character count and draws at least one line, even for empty text. It returns the
        // number of lines, so 15 characters at 6 per line give 3.
        int cursor = 0;
        int lineIndex = 0;
        int length = text.length();
        int end;
        do {
            end = Math.min(cursor + charsPerLine, length);
            Painter.drawText(text.substring(cursor, end), x, y + lineIndex * lineHeight, align, color, alpha);
            cursor = end;
            lineIndex++;
        } while (end < length);
        return lineIndex;
    }


   
    /**
     * Paints the battle HUD: level, health, mana and experience bars, kill bonus, gauge, two quick
     * item slots, and, when a target is set, its icon and health bar.
     */
    static void drawBattleHud() {
        int left = MapView.viewX;
        int top = MapView.viewY;
        int right = left + 240;
        int bottom = top + 320;
        Fighter hero = GameView.actors[0];
        Painter.drawImage(11, 34, left, top, (byte) 0, (byte) 0, 10000);
        Painter.drawNumber(hero.level, 11, 28, left + 11, top + 34, 10, -1, (byte) 3, 10000);
        // Health bar 42 pixels wide. At a quarter of max or less it is redrawn in 16776960 on even
        // ticks, so it flashes.
        if (hero.maxHp != 0) {
            Painter.drawRect(left + 49, top + 18, 42 * hero.hp / hero.maxHp, 2, true, (byte) 0, 16727552, 10000);
            if (hero.hp <= hero.maxHp / 4 && MainCanvas.globalTick % 2 == 0) {
                Painter.drawRect(left + 49, top + 18, 42 * hero.hp / hero.maxHp, 2, true, (byte) 0, 16776960, 10000);
            }
        }
        if (hero.maxMp != 0) {
            Painter.drawRect(left + 49, top + 26, 34 * hero.mp / hero.maxMp, 2, true, (byte) 0, 7791086, 10000);
        }
        if (hero.expNeeded != 0) {
            // Experience beyond the requirement shows a full 42-pixel bar.
            Painter.drawRect(left + 29, top + 35, hero.exp > hero.expNeeded ? 42 : 42 * hero.exp / hero.expNeeded, 2, true, (byte) 0, 12778820, 10000);
        }
        // Kill bonus figure: 100 + (killCombo + 4) / 5, at most 200, so a combo of 12 shows 103.
        // It is hidden from level 60.
        if (GameView.killCombo > 0 && GameView.actors[0].level < 60) {
            Painter.drawNumber(Math.min(100 + (GameView.killCombo + 4) / 5, 200), 11, 53, left + 58, top + 38, 11, 0, (byte) 6, 10000);
            Painter.drawImageRegion(11, 53, left + 58, top + 38, 50, 0, 5, 7, (byte) 0, (byte) 0, 10000);
        }
        // With Config.flags[5] at 1, the gauge image fills from the bottom by 25 * gauge /
        // maxGauge of its 25 pixels. When full it blinks and adds an animated cell.
        if (Config.flags[5] == 1) {
            // This divides by maxGauge with no zero check, unlike the bars above.
            int filled = 25 * hero.gauge / hero.maxGauge;
            Painter.drawImageRegion(11, 37, left + 22, top + 34 - filled, 0, 25 - filled, 24, filled, (byte) 0, (byte) 0, 10000);
            if (hero.gauge >= hero.maxGauge) {
                if (MainCanvas.globalTick / 2 % 2 == 0) {
                    Painter.drawImageRegion(11, 37, left + 22, top + 9, 24, 0, 24, 25, (byte) 0, (byte) 0, 10000);
                }
                Painter.drawImageCell(11, 36, left + 32, top + 20, 2, 1, MainCanvas.globalTick % 2, 0, (byte) 0, (byte) 0, 10000);
            }
        }
        // Quick slot counts are shown as count % 99, with a zero remainder shown as 99, so a count
        // of 99 shows 99.
        if (GameView.quickSlots[0][1] > 0) {
            drawGridItem(left + 95, top + 10, GameView.items[GameView.quickSlots[0][0]].iconId, 10000);
            int count = GameView.quickSlots[0][1] % 99;
            Painter.drawNumber(count == 0 ? 99 : count, 11, 59, left + 110, top + 19, 10, -1, (byte) 6, 10000);
        }
        if (GameView.quickSlots[1][1] > 0) {
            byte icon = GameView.items[GameView.quickSlots[1][0]].iconId;
            int count = GameView.quickSlots[1][1] % 99;
            int value = count == 0 ? 99 : count;
            drawGridItem(left + 86, top + 20, icon, 10000);
            Painter.drawNumber(value, 11, 59, left + 101, top + 29, 10, -1, (byte) 6, 10000);
        }
        if (bossIndex != -1) {
            // The icon comes from skills[i] when the target's charId equals targetTypes[i], a
            // later match winning; with no match it is cell 23.
            byte[] targetTypes = {16, 17, 19, 20, 21, 22, 38, 42};
            byte cellIndex = 23;
            for (int i = 0; i < targetTypes.length; i++) {
                if (GameView.actors[bossIndex].charId == targetTypes[i]) {
                    cellIndex = GameView.skills[i].iconCell;
                }
            }
            drawNumberIcon(-1, left + 13, bottom - 54, cellIndex, 10000);
            Painter.drawImageRegion(11, 76, left + 15, bottom - 30, 0, 0, 23, 22, (byte) 2, (byte) 0, 10000);
            Painter.drawRect(left + 38, bottom - 38, 38 + 60 + 60, 1, true, (byte) 0, 16777182, 10000);
            Painter.drawRect(left + 38, bottom - 38 + 1, 38 + 60 + 60, 1, true, (byte) 0, 0, 10000);
            Painter.drawRect(left + 38, bottom - 38 + 6, 38 + 60 + 60, 1, true, (byte) 0, 16777182, 10000);
            Painter.drawRect(left + 38, bottom - 38 + 7, 38 + 60 + 60, 1, true, (byte) 0, 0, 10000);
            Painter.drawImageRegion(11, 76, left + 120 + 60 + 16, bottom - 30, 23, 0, 29, 22, (byte) 2, (byte) 0, 10000);
            Painter.drawRect(left + 38, bottom - 38 + 6, 60 + 125, 4, true, (byte) 2, 0, 10000);
            Fighter selectedFighter = GameView.actors[bossIndex];
            // The colour changes to 14557184 once health falls below a quarter, since hp * 4 /
            // maxHp is then 0.
            int bossBarColor = selectedFighter.hp * 4 / selectedFighter.maxHp == 0 ? 14557184 : 16768801;
            // Grow the target's health bar over the first 15 frames
            if (bossBarStep < 15) {
                // This multiplies by bossBarStep before dividing by 15, so the bar grows in 15
                // steps instead of jumping. Example: 185*hp/maxHp of 100 at step 3 gives 20
                // pixels.
                Painter.drawRect(left + 38, bottom - 38 + 6, (60 + 125) * selectedFighter.hp / selectedFighter.maxHp * bossBarStep / 15, 4, true, (byte) 2, bossBarColor, 10000);
                bossBarStep++;
                return;
            }
            // The fully grown bar is 185 * hp / maxHp pixels.
            Painter.drawRect(left + 38, bottom - 38 + 6, (60 + 125) * selectedFighter.hp / selectedFighter.maxHp, 4, true, (byte) 2, bossBarColor, 10000);
        }
    }


   
    /**
     * Installs the list a screen shows: items is the backing vector and hits the positions to
     * show.
     */
    static void setItems(Vector items, short[] hits, boolean reset) {
        GameScreen.items = items;
        cellHits = hits;
        // reset true starts at the first entry. Otherwise clipRect keeps the old cursor and scroll
        // position within the new length, with a five-entry window.
        if (reset) {
            scrollTop = 0;
            selected = 0;
        } else {
            int[] args = {selected, scrollTop, hits.length, 5};
            clipRect(args);
            selected = args[0];
            scrollTop = args[1];
        }
    }

   
    /**
     * Draws a list box of button rows from cellHits, in one of three row styles picked by mode.
     */
    private static void drawItemList(int x, int y, int xOffset, int yOffset, int gap, int visibleRows, int mode) {
        // The box height fits visibleRows rows of 19 pixels, with gap between rows and yOffset
        // above and below.
        Painter.drawRoundRect(x, y, 170, yOffset * 2 + 19 * visibleRows + gap * (visibleRows - 1), 4, 4, true, (byte) 0, colorText, 10000);
        int totalRows = cellHits.length;
        // Row buttons lose 7 pixels of width when a scroll bar is needed.
        int maxOffset = totalRows > visibleRows ? 7 : 0;
        for (int i = 0; i < visibleRows; i++) {
            int cellX = x + xOffset;
            int cellY = y + yOffset + i * (19 + gap);
            drawDoubleButton(11, i == selected - scrollTop ? 22 : 19, cellX, cellY, 170 - xOffset * 2 - maxOffset, 19, 10000);
            int index = i + scrollTop;
            if (index < totalRows) {
                boolean isSelected = index == selected;
                // Mode 0 draws name and count, 2 a task name, 3 name and price; any other mode
                // leaves only the button.
                switch (mode) {
                    case 0:
                        drawItemRow(cellX, cellY, index, isSelected, 10000);
                        break;
                    case 2:
                        drawItemIcon(cellX, cellY, index, isSelected, 10000);
                        break;
                    case 3:
                        drawPriceRow(cellX, cellY, index, isSelected, 10000);
                        break;
                }
            }
        }
        drawVerticalScrollBar(x + 170 - xOffset, y + yOffset, 19 * visibleRows + gap * (visibleRows - 1), visibleRows, totalRows, selected, 10000);
    }

   
    private static void drawItemRow(int x, int y, int index, boolean isSelected, int color) {
        // A -1 position marks a row that removes the equipment; it is drawn as a red label instead
        // of an item.
        if (cellHits[index] == -1) {
            Painter.drawText("\u5378\u4e0b", x + 2, y + 9, (byte) 1, 16711680, 10000);
            return;
        }
        short[] itemEntry = (short[]) items.elementAt(cellHits[index]);
        IconDef icon = GameView.itemOf(itemEntry);
        short value = itemEntry[2];
        Painter.drawText(icon.name, x + 2, y + 9, (byte) 1, isSelected ? selectedTextColor : 0, color);
        Painter.drawNumber(value, 11, 28, x + 170 - 22, y + 9, 10, 1, (byte) 7, color);
    }

   
    private static void drawPriceRow(int x, int y, int index, boolean isSelected, int color) {
        IconDef icon = GameView.itemOf((short[]) items.elementAt(cellHits[index]));
        int price = priceOf(icon);
        Painter.drawText(icon.name, x + 2, y + 9, (byte) 1, isSelected ? selectedTextColor : 0, color);
        Painter.drawNumber(price, 11, 30, x + 170 - 22, y + 9, 10, 1, (byte) 7, color);
    }

   
    private static void drawItemIcon(int x, int y, int index, boolean isSelected, int color) {
        short[] itemEntry = (short[]) items.elementAt(cellHits[index]);
        // Draws the task name of the entry, from column 0 of EventList.taskStrings.
        Painter.drawText(EventList.taskStrings[itemEntry[1]][0], x + 2, y + 9, (byte) 1, isSelected ? selectedTextColor : 0, color);
    }

    /**
     * Draws the three quick skill slots at the bottom centre, with the blink outline over
     * blinkSlot.
     */
    static void drawSelector() {
        int x = MapView.viewX + 120;
        int y = MapView.viewY + 320;
        Fighter hero = GameView.actors[0];
        for (int i = 0; i < 3; i++) {
            // Slots are 22 pixels apart; an unbound slot, -1, shows icon cell 23.
            int skillId = hero.slots[i];
            int icon = (skillId == -1) ? 23 : GameView.skills[skillId].iconCell;
            drawNumberIcon(1, x - 35 + 22 * i, y - 26, icon, 10000);

            // blinkSlot picks the slot that blinks. The counter goes down once per frame, and the
            // colour alternates between white and red while it runs.
            if (blinkCounter > 0 && i == blinkSlot) {
                Painter.drawRoundRect(x - 30 + 22 * i, y - 21, 15, 15, 2, 2, false, (byte) 0,
                        (blinkCounter % 2 == 0) ? 0xFFFFFF : 0xFF0000, 10001);
                blinkCounter--;
            }
        }
        Painter.drawImage(11, 74, x, y, (byte) 5, (byte) 0, 10000);
    }

    static void drawHorizontalTiles(int x, int y, int segments) {
        // Tiles are 9 pixels wide, so 15 segments span 135 pixels.
        for (int i = 0; i < segments; i++) {
            Painter.drawImage(11, 11, x + i * 9, y, (byte) 0,
                    (byte) 0, 10000);
        }
    }

    static void drawVerticalTiles(int x, int y, int segments) {
        for (int i = 0; i < segments; i++) {
            Painter.drawImage(11, 12, x, y + i * 9, (byte) 0,
                    (byte) 0, 10000);
        }
    }

    public static void drawWaveOffset(int x, int y, int depth) {
        // Vertical bob over a six-tick cycle: 0, -1, -2, -1, 0, 1 pixels.
        byte[] offsets = {0, -1, -2, -1, 0, 1};
        Painter.drawImage(11, 41, x, y + offsets[MainCanvas.globalTick % 6], (byte) 0, (byte) 0, depth);
    }

    public static void drawNumberIcon(int showFrame, int x, int y, int number, int depth) {
        // The icon sheet has 12 columns, so number 23 is column 11, row 1. The frame image is
        // added only when showFrame is 0.
        Painter.drawImageCell(11, 58, x + 2, y + 2, 12, 2, number % 12, number / 12, (byte) 0, (byte) 0, depth);
        if (showFrame == 0) {
            Painter.drawImage(11, 54, x, y, (byte) 0, (byte) 0, depth);
        }
    }

    public static void drawGridItem(int x, int y, int index, int depth) {
        // The item sheet has 9 columns, so index 20 is column 2, row 2.
        Painter.drawImageCell(11, 9, x, y, 9, 6, index % 9, index / 9, (byte) 0, (byte) 0, depth);
    }

    /**
     * Question and options in a box centred in the view.
     */
    static void drawMessageBox(String text, String[] options, int depth) {
        // The box width follows the question's character count; its height holds the question plus
        // one line per option.
        int boxWidth = MainCanvas.CHAR_WIDTH * text.length() + 10;
        int boxHeight = MainCanvas.FONT_HEIGHT * (options.length + 1) + 10;
        int left = MapView.viewX + (240 - boxWidth) / 2;
        int top = MapView.viewY + (320 - boxHeight) / 2;

        Painter.drawRoundRect(left, top, boxWidth, boxHeight, 4, 4, true, (byte) 0, borderColorLight, depth);
        Painter.drawRoundRect(left, top, boxWidth, boxHeight, 4, 4, false, (byte) 0, borderColorDark, depth);
        Painter.drawText(text, left + 5, top + 5, (byte) 0, 0xF7E0A9, depth);

        for (int i = 0; i < options.length; i++) {
            // The option equal to confirmChoice gets the pointer image and white text on 0x7ABA.
            if (i == confirmChoice) {
                Painter.drawImage(11, 40, left + boxWidth / 2,
                        top + 5 + (i + 1) * MainCanvas.FONT_HEIGHT + MainCanvas.FONT_HEIGHT / 2,
                        (byte) 4, (byte) 0, depth);
                Painter.drawText(options[i], left + boxWidth / 2,
                        top + 5 + (i + 1) * MainCanvas.FONT_HEIGHT,
                        (byte) 3, 0xFFFFFF, 0x7ABA, depth);
            } else {
                Painter.drawText(options[i], left + boxWidth / 2,
                        top + 5 + (i + 1) * MainCanvas.FONT_HEIGHT,
                        (byte) 3, 0xF7E0A9, depth);
            }
        }
    }

    static void drawTwoSectionMenu(String[] titles, String[] rows, int depth) {
        // Fixed width of eight characters. The title lines come first and the options after them,
        // with confirmChoice counted from the first option.
        int boxWidth = MainCanvas.CHAR_WIDTH * 8 + 10;
        int boxHeight = MainCanvas.FONT_HEIGHT * (rows.length + titles.length) + 10;
        int left = MapView.viewX + (240 - boxWidth) / 2;
        int top = MapView.viewY + (320 - boxHeight) / 2;

        Painter.drawRoundRect(left, top, boxWidth, boxHeight, 4, 4, true, (byte) 0, borderColorLight, depth);
        Painter.drawRoundRect(left, top, boxWidth, boxHeight, 4, 4, false, (byte) 0, borderColorDark, depth);

        for (int i = 0; i < titles.length; i++) {
            Painter.drawText(titles[i], left + 5, top + 5 + i * MainCanvas.FONT_HEIGHT, (byte) 0, 0xF7E0A9, depth);
        }

        for (int i = 0; i < rows.length; i++) {
            if (i == confirmChoice) {
                Painter.drawImage(11, 40, left + boxWidth / 2,
                        top + 5 + (i + titles.length) * MainCanvas.FONT_HEIGHT + MainCanvas.FONT_HEIGHT / 2,
                        (byte) 4, (byte) 0, depth);
                Painter.drawText(rows[i], left + boxWidth / 2,
                        top + 5 + (i + titles.length) * MainCanvas.FONT_HEIGHT,
                        (byte) 3, 0xFFFFFF, 0x7ABA, depth);
            } else {
                Painter.drawText(rows[i], left + boxWidth / 2,
                        top + 5 + (i + titles.length) * MainCanvas.FONT_HEIGHT,
                        (byte) 3, 0xF7E0A9, depth);
            }
        }
    }

    // '#' followed by a mark character sets the mark for the characters after it
    public static void splitMarkedText(String text, char[][] out) {
        // Each '#' and its mark character are left out of the output, so the length shrinks by 2
        // per '#'. For example, ab#Bcd gives the characters abcd with marks AABB. Every '#' must
        // be followed by a character.
        int total = text.length();
        int realLength = total;
        for (int i = 0; i < total; i++) {
            if (text.charAt(i) == '#') realLength -= 2;
        }

        out[0] = new char[realLength];
        out[1] = new char[realLength];

        int outIndex = 0;
        char currentMark = 'A';

        for (int i = 0; i < total; i++) {
            char c = text.charAt(i);
            if (c == '#') {
                i++;
                currentMark = text.charAt(i);
            } else {
                out[0][outIndex] = c;
                out[1][outIndex] = currentMark;
                outIndex++;
            }
        }
    }

    /**
     * Loads the text sections of /gameInfo.txt into the help, about and MainCanvas menu arrays.
     */
    static void loadGameInfo() {
        int section = 0;
        Vector buffer = new Vector();
        // A line containing <help, <about, <game, <dis or <load opens a section, tested in that
        // order. The lines after it, up to one containing />, are collected; neither the opening
        // nor the closing line is kept.
        String[] lines = Config.split(Config.readResource("/gameInfo.txt"), "\n");

        for (int i = 0; i < lines.length; i++) {
            if (section != 0) {
                int endIdx = lines[i].indexOf("/>");
                if (endIdx != -1) {
                    // Sections 1 and 2 fill the help and about text; sections 3 to 5 fill
                    // MainCanvas.menuTitles, menuDescriptions and options.
                    switch (section) {
                        case 1:
                            helpLines = new String[buffer.size()];
                            buffer.copyInto(helpLines);
                            break;
                        case 2:
                            aboutLines = new String[buffer.size()];
                            buffer.copyInto(aboutLines);
                            break;
                        case 3:
                            MainCanvas.menuTitles = new String[buffer.size()];
                            buffer.copyInto(MainCanvas.menuTitles);
                            break;
                        case 4:
                            MainCanvas.menuDescriptions = new String[buffer.size()];
                            buffer.copyInto(MainCanvas.menuDescriptions);
                            break;
                        case 5:
                            MainCanvas.options = new String[buffer.size()];
                            buffer.copyInto(MainCanvas.options);
                    }
                    // The buffer is emptied for the next section; lines between sections are
                    // ignored.
                    buffer.removeAllElements();
                    section = 0;
                } else {
                    buffer.addElement(lines[i]);
                }
            } else {
                if (lines[i].indexOf("<help") != -1) {
                    section = 1;
                } else if (lines[i].indexOf("<about") != -1) {
                    section = 2;
                } else if (lines[i].indexOf("<game") != -1) {
                    section = 3;
                } else if (lines[i].indexOf("<dis") != -1) {
                    section = 4;
                } else if (lines[i].indexOf("<load") != -1) {
                    section = 5;
                }
            }
        }
    }

    static void syncCursorFromIndex() {
        // The board is drawn first, with the old row and column as the scroll target, and then
        // they are recomputed from cursorCell for the next frame.
        drawBoard(10000);
        cursorRow = (byte) (cursorCell / mapGrid[0].length);
        cursorCol = (byte) (cursorCell % mapGrid[0].length);
    }

    static void drawPanel(int depth) {
        // Fills the whole screen with 0x33261E at the given depth.
        Painter.drawRect(MapView.viewX, MapView.viewY, MapView.screenWidth, MapView.screenHeight, true, (byte) 0, 0x33261E, depth);
    }

    static void drawCurrentTile(int depth) {
        // A 27-pixel strip across the top with the name of the cell under the cursor.
        Painter.drawRect(MapView.viewX, MapView.viewY, MapView.screenWidth, 27, true, (byte) 0, 0x4F6775, depth);
        byte tile = mapGrid[cursorRow][cursorCol];
        if (tile != -1) {
            Painter.drawText(PakLoader.labels[tile], MapView.viewX + MapView.screenWidth / 2,
                    MapView.viewY + 12, (byte) 4, 0xFFFFC5, depth);
        }
    }

    static void drawCell(int x, int y, int depth, int cell, boolean selected) {
        int fillColor = selected ? 0x016375 : 0x564133;
        int edgeColor = selected ? 0x00FDFF : 0xFFDF9A;
        // Connection strips come first, then the fill: the current scene's cell in 0x007400, other
        // locations in 0x593A24, and path cells with no fill.
        drawCellBorders(x, y, depth, cell, 0xFEDA5B, 0xFFDF9A);
        if (index(GameView.scriptId) == cell) {
            Painter.drawRect(x - cellWidth / 2, y - cellHeight / 2, cellWidth, cellHeight, true, (byte) 0, 0x007400, depth);
            Painter.drawRect(x - cellWidth / 2, y - cellHeight / 2, cellWidth, cellHeight, false, (byte) 0, 0xFEDA5C, depth);
        } else if (cell < 100) {
            Painter.drawRect(x - cellWidth / 2, y - cellHeight / 2, cellWidth, cellHeight, true, (byte) 0, 0x593A24, depth);
            Painter.drawRect(x - cellWidth / 2, y - cellHeight / 2, cellWidth, cellHeight, false, (byte) 0, 0xDD8334, depth);
        }
        // A marker is added where MapView.markerType maps, through index(), to this cell.
        if (MapView.markerType != -1 && index(MapView.markerType) == cell) {
            Painter.drawImageRegion(11, 15, x + 1, y + 4, 0x1B, 0x00, 0x06, 0x0E, (byte) 5, (byte) 0, 10000);
        }

        // The cursor frame alternates between two image regions every two ticks.
        if (selected) {
            if (MainCanvas.globalTick / 2 % 2 == 0) {
                Painter.drawImageRegion(11, 15, x - cellWidth / 2 - 2, y - cellHeight / 2 - 2, 0x00, 0x00, 0x0E, 0x0E, (byte) 0, (byte) 0, depth);
            } else {
                Painter.drawImageRegion(11, 15, x - cellWidth / 2 - 1, y - cellHeight / 2 - 1, 0x0E, 0x01, 0x0C, 0x0C, (byte) 0, (byte) 0, depth);
            }
        }
    }

    static void drawCellBorders(int x, int y, int depth, int cell, int primColor, int secondColor) {
        // Flags 1 .. 4 of PakLoader.thumbnails[cell] draw a strip from the centre toward the up,
        // down, left or right neighbour. With cellHeight 9 and edgeThickness 2, the upward strip
        // is 2 * 2 + 4 = 8 pixels tall.
        if (PakLoader.thumbnails[cell][1] == 1) {
            Painter.drawRect(x, y - cellHeight / 2 - edgeThickness, edgeWidth, edgeThickness * 2 + cellHeight / 2, true, (byte) 0, primColor, depth);
        }
        if (PakLoader.thumbnails[cell][2] == 1) {
            Painter.drawRect(x, y, edgeWidth, edgeThickness * 2 + (cellHeight + 1) / 2, true, (byte) 0, primColor, depth);
        }
        if (PakLoader.thumbnails[cell][3] == 1) {
            Painter.drawRect(x - cellWidth / 2 - edgeWidth, y, edgeWidth * 2 + cellWidth / 2, edgeThickness, true, (byte) 0, primColor, depth);
        }
        if (PakLoader.thumbnails[cell][4] == 1) {
            Painter.drawRect(x, y, edgeWidth * 2 + cellWidth / 2, edgeThickness, true, (byte) 0, primColor, depth);
        }
    }

    /**
     * Draws every non-empty map cell around the eased board position.
     */
    static void drawBoard(int depth) {
        int speed = 12;
        int xStep = cellWidth + cellGapX;
        int yStep = cellHeight + cellGapY;

        int centerX = MapView.viewX + MapView.screenWidth / 2;
        int centerY = MapView.viewY + MapView.screenHeight / 2;

        int targetX = centerX - cursorCol * xStep;
        int targetY = centerY - cursorRow * yStep;

        // Eases the board 12 pixels per frame toward the target that centres the cursor row and
        // column; within 12 pixels it stops moving.
        if (Math.abs(targetX - cursorX) > speed) {
            cursorX += (targetX > cursorX) ? speed : -speed;
        }

        if (Math.abs(targetY - cursorY) > speed) {
            cursorY += (targetY > cursorY) ? speed : -speed;
        }

        for (int y = 0; y < mapGrid.length; y++) {
            for (int x = 0; x < mapGrid[y].length; x++) {
                // Cell (x, y) is drawn at cursorX + 12 * x, cursorY + 12 * y.
                if (mapGrid[y][x] == -1) continue;

                int id = mapGrid[y][x];
                boolean isSelected = (y * mapGrid[y].length + x) == cursorCell;
                drawCell(cursorX + xStep * x, cursorY + yStep * y, depth, id, isSelected);
            }
        }
    }

    /**
     * Builds mapGrid from the fixed layout and puts the cursor on its top tile.
     */
    static void initBoard() {
        // 21 rows of 14 columns: -1 empty, values below 100 location ids, 100 .. 107 path cells.
        int[][] layout = {
                {-1, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1},
                {105, 100, 104, -1, 66, 67, 68, -1, -1, -1, -1, -1, -1, -1},
                {59, 58, 57, -1, 82, -1, -1, -1, -1, -1, -1, -1, -1, -1},
                {60, 62, 56, -1, 65, 64, -1, -1, -1, -1, -1, -1, -1, -1},
                {103, 61, 55, -1, -1, 63, -1, -1, -1, -1, -1, -1, -1, -1},
                {-1, -1, 53, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
                {-1, 105, 106, 104, -1, -1, -1, 23, -1, -1, -1, -1, -1, -1},
                {-1, 52, -1, 54, -1, -1, -1, 22, -1, -1, -1, -1, -1, -1},
                {-1, 50, -1, 51, -1, -1, -1, 21, 20, -1, -1, 3, -1, -1},
                {-1, 103, 107, 102, -1, -1, -1, -1, 19, -1, -1, 70, -1, -1},
                {-1, -1, 49, -1, -1, -1, -1, -1, 18, -1, -1, 9, -1, -1},
                {-1, -1, 46, 41, -1, -1, -1, -1, 17, 7, 10, 8, -1, -1},
                {-1, -1, 45, 40, -1, -1, -1, -1, 16, 2, 11, 12, -1, -1},
                {-1, -1, -1, 39, 38, 36, -1, -1, -1, 101, -1, 13, 14, 15},
                {-1, -1, -1, 34, 35, 102, -1, -1, 25, 24, -1, -1, -1, -1},
                {-1, -1, -1, 103, 32, -1, -1, -1, -1, -1, -1, -1, -1, -1},
                {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 27, -1, -1, -1},
                {-1, -1, -1, -1, -1, -1, -1, -1, -1, 105, 26, -1, -1, -1},
                {-1, -1, -1, -1, -1, -1, -1, -1, -1, 28, 100, 29, -1, -1},
                {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 30, -1, -1},
                {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 31, -1, -1},
        };

        mapGrid = new byte[layout.length][];
        for (int r = 0; r < layout.length; r++) {
            mapGrid[r] = new byte[layout[r].length];
            for (int c = 0; c < layout[r].length; c++) {
                mapGrid[r][c] = (byte) layout[r][c];
            }
        }

        // Cell 6 is row 0, column 6, the first drawn tile (0) of the layout.
        cursorCell = 6;
        // The screen position starts at 0, 0. drawBoard eases it toward the target once drawing
        // starts, and locateCursor sets it directly.
        cursorX = 0;
        cursorY = 0;
    }

    // Moves only where the current tile has a connection in that direction
    void moveCursor(int direction) {
        // Checks only the current cell's connection flag in that direction, and does not follow
        // path cells as moveOnMap does.
        switch (direction) {
            case -4:
                if (PakLoader.thumbnails[mapGrid[cursorRow][cursorCol]][4] != 0) {
                    cursorCell++;
                    return;
                }
                break;
            case -3:
                if (PakLoader.thumbnails[mapGrid[cursorRow][cursorCol]][3] != 0) {
                    cursorCell--;
                    return;
                }
                break;
            case -2:
                if (PakLoader.thumbnails[mapGrid[cursorRow][cursorCol]][2] != 0) {
                    cursorCell += mapGrid[0].length;
                    return;
                }
                break;
            case -1:
                if (PakLoader.thumbnails[mapGrid[cursorRow][cursorCol]][1] != 0) {
                    cursorCell -= mapGrid[0].length;
                    return;
                }
                break;
            default:
                return;
        }
    }

    /**
     * Paints the score upload panel: the offer before uploading, or the outcome afterwards.
     */
    public static void drawResultPanel() {
        int x = MapView.viewX + offsetX;
        int y = MapView.viewY + offsetY;
        int w = 138, h = 166;
        int left = x + 88 - w / 2;
        int top = y + 21;

        drawFrame(x, y, 10000);

        // While uploadQueued, the panel shows the upload outcome. Otherwise it offers to upload the
        // current points.
        if (uploadQueued) {
            // uploadState 0 and 2 each show a message; state 1 shows the reply in
            // MainCanvas.uploadResponse followed by a question.
            if (MainCanvas.uploadState == 0) {
                Painter.drawText("连接超时", x + 88, y + 102 - 10, (byte) 3, 0, 10000);
            } else if (MainCanvas.uploadState == 2) {
                Painter.drawText("上传失败", x + 88, y + 102 - 10, (byte) 3, 0, 10000);
            } else if (MainCanvas.uploadState == 1) {
                drawScrollList(new String[]{MainCanvas.uploadResponse, "是否进入QQ社区？"}, left, top, w, h, 19, 10000);
            }
        } else {
            String[] lines = new String[]{"你获得的积分为", "", "上传积分即可保存至社区并与其他QQ玩家分享！", "是否免费上传？"};
            // The empty second entry is filled with Achievement.totalPoints.
            lines[1] = Achievement.totalPoints + "";
            drawScrollList(lines, left, top, w, h, 19, 10000);
        }

        drawTopBar(x, y, 10000);
        drawScrollArrows(true, true);
    }

    public static void handleSoftKey(int key) {
        switch (key) {
            case -1:
                actionState = -1;
                break;
            case -2:
                actionState = 1;
                break;
            case -6: {
                // The first confirm queues the upload of the points. Once the outcome is showing,
                // confirm opens uploader page (1, 10) and leaves.
                if (!uploadQueued) {
                    MainCanvas.queueUpload(Achievement.totalPoints, "");
                } else {
                    MainCanvas.instance.uploader.openPage(1, 10);
                    MainCanvas.setState(MainCanvas.previousState);
                    // Clearing uploadQueued makes the next visit start at the upload offer again.
                    uploadQueued = false;
                }
                break;
            }
            case -7:
                MainCanvas.setState(MainCanvas.previousState);
                uploadQueued = false;
                break;
            default:
                break;
        }
    }

    /**
     * Paints the weekly rankings from MainCanvas.uploadResponse once they have loaded.
     */
    static void drawRankings() {
        int x = MapView.viewX;
        int y = MapView.viewY;

        Painter.drawRect(x, y, 240, 320, true, (byte) 0, 0x000000, 10000);
        Painter.drawRoundRect(x + 2, y + 2, 235, 315, 8, 8, true, (byte) 0, 0x966C48, 10000);
        Painter.drawRoundRect(x + 2, y + 2, 235, 315, 8, 8, false, (byte) 0, 0x593A24, 10000);
        Painter.drawRect(x + 3, y + 10, 234, 25, true, (byte) 0, 0x593A24, 10000);
        Painter.drawText("本周排行榜", x + 120, y + 23, (byte) 4, 0xFFFFFF, 10000);

        for (int i = 0; i < 11; i++) {
            Painter.drawRect(x + 10, y + 80 + 20 * i, 220, 1, true, (byte) 0, 0xA68161, 10000);
        }

        if (MainCanvas.uploadState == 0) {
            Painter.drawText("正在连接", x + 120, y + 160, (byte) 3, 0xF7E0A9, 10000);
        } else if (MainCanvas.uploadState == 2) {
            Painter.drawText("获取数据失败", x + 120, y + 160, (byte) 3, 0xF7E0A9, 10000);
        } else if (MainCanvas.uploadState == 1) {
            Painter.drawText("排名", x + 50, y + 60, (byte) 3, 0xF7E0A9, 10000);
            Painter.drawText("积分", x + 90, y + 60, (byte) 3, 0xF7E0A9, 10000);
            Painter.drawText("昵称", x + 130, y + 60, (byte) 0, 0xF7E0A9, 10000);

            // Entries are separated by "|#|", fields within an entry by "|"
            String[] entries = Config.split(MainCanvas.uploadResponse, "|#|");
            for (int i = 0; i < entries.length; i++) {
                String[] tok = Config.split(entries[i], "|");
                // An entry with fewer than two fields ends the list; rows are numbered from 1.
                if (tok.length < 2) break;
                Painter.drawText((i + 1) + "", x + 50, y + 80 + i * 20, (byte) 3, 0xF7E0A9, 10000);
                Painter.drawText(tok[0], x + 90, y + 80 + i * 20, (byte) 3, 0xF7E0A9, 10000);
                Painter.drawText(tok[1], x + 130, y + 80 + i * 20, (byte) 0, 0xF7E0A9, 10000);
            }
        }

        Painter.drawText("更多战况", x + 4, y + 320 - 4, (byte) 2, 0x593A24, 0xFFFFFF, 10000);
        Painter.drawText("返回", x + 240 - 4, y + 320 - 4, (byte) 8, 0x593A24, 0xFFFFFF, 10000);
    }

    public static void handleRankingKey(int key) {
        switch (key) {
            // Confirm opens uploader page (1, 12); back switches to state 2.
            case -6:
                MainCanvas.instance.uploader.openPage(1, 12);
                break;
            case -7:
                MainCanvas.setState((byte) 2);
                break;
            default:
                break;
        }
    }
}
