import java.util.Vector;

/**
 * Panels drawn over the map view: the skill level info, the save slot list
 * and the shop lists with their quantity dialog.
 */
public class GameScreen {
    static final int SIGNATURE = 0xBBD282;

    /** Top-left corner of the panel, relative to the map view. */
    public static int offsetX = 32;
    public static int offsetY = 58;

    static int expCurrent;
    static boolean flagHover;
    static byte[] dataBytes;
    static byte[] extraBytes;
    static boolean stateFlag;

    static byte currentTab2;

    /** 0 = tab row, 1 = item grid, 3 = quantity dialog. */
    static byte cursorMode;

    static short[][][] shortTable;
    static byte bonusValue;

    /** Lines of the skill level info box. */
    static String[] infoLines;

    /** Highlighted save slot and whether a save is in progress. */
    static int selectedSlot;
    static int easyPickTimer;
    static boolean animReverse;

    /** Price percentage applied to item prices. */
    static int count;

    static short[] generated;
    static byte[] rankOrder;

    /** Index of the row/tab highlighted in the active menu. */
    static byte focusIndex;

    static int totalCount;

    /** Maximum quantity and unit price for the quantity dialog. */
    static int lastRow;
    static int lastColumn;

    static int baseY;
    static byte bonusFlag;
    static short easyPickRow;
    static int selectedIndex;
    static boolean activeFlag;
    static byte subMode;
    static byte stage;
    static byte phase;

    /** Stored items considered by the shop lists. */
    static Vector items;
    static short[] generatedWeights;

    static int scrollTop;
    /** Selected cell in the current panel grid or menu list. */
    static int selected;

    static int selectedColor;
    static int infoFillColor;
    static int borderColorDark;
    static String[] description;
    static int auxValue;
    static boolean pendingFlag;

    static void drawLevelInfo(int x) {
        if (infoLines == null) {
            return;
        }

        // Box width is bonusValue characters plus 10 pixels of padding; height leaves room for the
        // info lines plus three level rows, then it is centred in a 240 by 320 view.
        int stat_w = Game.CHAR_WIDTH * bonusValue + 10;
        int stat_h = Game.FONT_HEIGHT * (infoLines.length + 3) + 10;
        int stat_x = MapView.viewX + (240 - stat_w) / 2;
        int stat_y = MapView.viewY + (320 - stat_h) / 2;

        Painter.drawRoundRect(stat_x, stat_y, stat_w, stat_h, 4, 4, true, (byte) 0, infoFillColor, x);
        Painter.drawRoundRect(stat_x, stat_y, stat_w, stat_h, 4, 4, false, (byte) 0, borderColorDark, x);

        for (int i = 0; i < infoLines.length; i++) {
            Painter.drawText(infoLines[i], stat_x + 5, stat_y + 5 + Game.FONT_HEIGHT * i, (byte) 0, 0xF7E0A9, x);
        }

        short[] arr_1;
        if (currentTab2 == 0) {
            short[] passive_info = GameView.actors[0].skillTable[selected];
            // Skills with at least three level values show those; others fall back to their base
            // values.
            arr_1 = GameView.skills[passive_info[0]].levelValues.length >= 3
                    ? GameView.skills[passive_info[0]].levelValues
                    : GameView.skills[passive_info[0]].baseValues;
        } else {
            short[] passive_info = GameView.actors[0].passiveTable[selected];
            short passive_base = PakLoader.passiveSkillData[passive_info[0]][2];
            short passive_grow = PakLoader.passiveSkillData[passive_info[0]][3];
            // Passive skills grow linearly: base 5 with growth 3 gives levels of 5, 8 and 11.
            arr_1 = new short[] {
                    passive_base, (short) (passive_base + passive_grow),
                    (short) (passive_base + passive_grow * 2)
            };
        }

        for (int i = 0; i < 3; i++) {
            short[] passive_info = GameView.actors[0].passiveTable[selected];
            // Passives whose kind field is 11 show the size words instead of numbers for their
            // three levels.
            if (PakLoader.passiveSkillData[passive_info[0]][1] == 11) {
                String[] arr_2 = { "小", "中", "大" };
                Painter.drawText(new StringBuffer().append(i + 1).append("级：").append(arr_2[i]).toString(),
                        stat_x + 5, stat_y + 5 + Game.FONT_HEIGHT * (i + infoLines.length), (byte) 0, 0xF7E0A9, x);
                continue;
            }
            Painter.drawText(new StringBuffer().append(i + 1).append("级：").append(arr_1[i]).toString(), stat_x + 5,
                    stat_y + 5 + Game.FONT_HEIGHT * (i + infoLines.length), (byte) 0, 0xF7E0A9, x);
        }
    }

    static void drawSaveList() {
        int dstX = MapView.viewX + offsetX;
        int dstY = MapView.viewY + offsetY;

        drawFrame(dstX, dstY, 10000);

        int dstWidth = 128;
        int dstHeight = 76;
        int dstX_1 = dstX + 88 - dstWidth / 2;
        int dstY_1 = dstY + 24;
        int dstWidth_1 = 82;
        for (int i = 0; i < SaveStore.slotCount; i++) {
            boolean flag = i == selectedSlot;
            Painter.drawRoundRect(dstX_1, dstY_1 + dstWidth_1 * i, dstWidth, dstHeight, 4, 4, true, (byte) 0,
                    flag ? 0x482300 : 0xCF9241, 10000);
            // The highlight border blinks, shown on every other pair of ticks.
            if (flag && (Game.globalTick / 2 % 2) == 0) {
                Painter.drawRoundRect(dstX_1 + 2, dstY_1 + 1 + dstWidth_1 * i, dstWidth - 5, dstHeight - 3, 4, 4,
                        false, (byte) 0, 0xFFF177, 10000);
            }

            if (SaveStore.slotDates[i][0] == 0) {
                Painter.drawText("无记录", dstX_1 + dstWidth / 2, dstY_1 + dstHeight / 2 + dstWidth_1 * i, (byte) 4,
                        0xFFFFFF, 10000);
                continue;
            }
            Painter.drawIcon(11, 16, dstX_1 + 10, dstY_1 + 15 + dstWidth_1 * i, (byte) 0, (byte) 0, 10000);
            // Single-digit levels are nudged 3 pixels right so the number stays centred beside its
            // icon.
            int dstX_2 = SaveStore.slotLevels[i][0] >= 10 ? dstX_1 : dstX_1 + 3;
            Painter.drawIcon(11, 46, dstX_2 + 6, dstY_1 + 45 + dstWidth_1 * i, (byte) 0, (byte) 0, 10000);
            Painter.drawNumber(SaveStore.slotLevels[i][0], 11, 28, dstX_2 + 20, dstY_1 + 45 + dstWidth_1 * i, 10, -2,
                    (byte) 0, 10000);

            String string = SaveStore.slotNames[i];
            // Names longer than five characters are split onto two lines half a font height above
            // and below the usual line.
            if (string.length() <= 5) {
                Painter.drawText(string, dstX_1 + 35, dstY_1 + 35 + dstWidth_1 * i, (byte) 1,
                        flag ? selectedColor : borderColorDark, 10000);
            } else {
                Painter.drawText(string.substring(0, 5), dstX_1 + 35,
                        dstY_1 + 35 + dstWidth_1 * i - Game.FONT_HEIGHT / 2, (byte) 1,
                        flag ? selectedColor : borderColorDark, 10000);
                Painter.drawText(string.substring(5), dstX_1 + 35,
                        dstY_1 + 35 + dstWidth_1 * i + Game.FONT_HEIGHT / 2, (byte) 1,
                        flag ? selectedColor : borderColorDark, 10000);
            }
            drawSlotDate(SaveStore.slotDates[i], dstX_1, dstY_1 + dstWidth_1 * i, 10000, flag);
        }
        drawTopBar(dstX, dstY, 10000);
        drawScrollArrows(true, true);
        // Each frame advances the save by one step and fills the bar by a tenth; after step 10 the
        // counter passes 10 and the run ends.
        if (animReverse) {
            int dstWidth_2 = 100;
            Painter.drawBar(dstX + 88 - dstWidth_2 / 2, dstY + 204 - 8, dstWidth_2, 8, true, (byte) 2, 0xC3883B,
                    10000);
            Painter.drawBar(dstX + 88 - dstWidth_2 / 2 + 2, dstY + 204 - 8 - 2, (dstWidth_2 - 4) * easyPickTimer / 10,
                    4, true, (byte) 2, 0x482300, 10000);
            SaveStore.runAction(selectedSlot, easyPickTimer);
            easyPickTimer++;
            if (easyPickTimer > 10) {
                easyPickTimer = 0;
                animReverse = false;
            }
        }
    }

    /**
     * While the save progress bar runs, every key is ignored so the slot cannot change mid-save.
     */
    static void handleSaveKey(int keyCode, boolean isKeyPressed) {
        if (animReverse) {
            return;
        }
        switch (keyCode) {
        case -7:
            Game.setState(Game.previousState);
            break;
        case -6:
        case -5:
            if (isKeyPressed) {
                // A press starts the timed save run that drawSaveList advances each frame; a
                // release instead tries to load the slot.
                animReverse = true;
            } else {
                // A slot whose second date byte is 0 is treated as empty and cannot be loaded.
                if (SaveStore.slotDates[selectedSlot][1] == 0) {
                    Game.startText(new String[] { "没有存档" });
                } else {
                    GameView.pendingScript = (byte) selectedSlot;
                    GameView.instance.scheduleStart((byte) 4);
                    Game.setState((byte) 1);
                    GameView.scriptQueued = true;
                }
            }
            break;
        case -2:
            selectedSlot = (selectedSlot + 1) % SaveStore.slotCount;
            break;
        case -1:
            // Adding slotCount before the modulo keeps the index non-negative when moving up from
            // slot 0.
            selectedSlot = (selectedSlot + SaveStore.slotCount - 1) % SaveStore.slotCount;
            break;
        }
    }

    /**
     * Builds eleven glyph cells from the four date bytes as two-digit pairs; 10 and 11 mark
     * separator glyphs and -1 leaves a blank gap.
     */
    static void drawSlotDate(byte[] date, int dstX, int dstY, int x, boolean isTopBar) {
        int[] varNum_arr = new int[11];

        varNum_arr[0] = date[0] / 10;
        varNum_arr[1] = date[0] % 10;
        varNum_arr[2] = 10;
        varNum_arr[3] = date[1] / 10;
        varNum_arr[4] = date[1] % 10;
        varNum_arr[5] = -1;
        varNum_arr[6] = date[2] / 10;
        varNum_arr[7] = date[2] % 10;
        varNum_arr[8] = 11;
        varNum_arr[9] = date[3] / 10;
        varNum_arr[10] = date[3] % 10;
        for (int i = 0; i < varNum_arr.length; i++) {
            // A negative cell is a gap: nothing is drawn but the next glyph still advances by 9
            // pixels.
            if (varNum_arr[i] < 0) {
                continue;
            }
            if (varNum_arr[i] == 11) {
                Painter.drawIcon(11, 82, dstX + 9 * i + 18, dstY + 58, (byte) 0, (byte) 0, x);
                continue;
            }
            // Digits 0..10 come from one strip of 9 by 8 glyphs, so the digit value times 9 is the
            // source x; value 10 is the glyph after 9.
            Painter.drawSpriteRegion(11, 28, dstX + 9 * i + 16, dstY + 58, varNum_arr[i] * 9, 0, 9, 8,
                    (byte) 0, (byte) 0, x);
        }
    }

    static int priceOf(IconDef sub) {
        // Integer math truncates: price 15 at 90 percent gives 15 * 90 / 100 = 13.
        return sub.price * count / 100;
    }

    static void openItemList(short[] source, int count) {
        GameScreen.count = count;
        generated = source;
        focusIndex = 0;
        buildItemList(focusIndex);
        description = null;
        Game.setState((byte) 53);
    }

    /** Builds the shop item list for the current tab. */
    static void buildItemList(int relativeChance) {
        Vector list = new Vector();
        for (int i = 0; i < generated.length; i++) {
            byte kind = GameView.kindOf(generated[i]);
            short index = GameView.indexOf(generated[i]);

            if ((relativeChance == 0 && kind == 0 && GameView.items[index].type != 13)
                    || (relativeChance == 1 && kind == 0 && GameView.items[index].type == 13)
                    || (relativeChance == 2 && kind == 1)) {
                list.addElement(GameView.newSlot(kind, index, 1));
            }
        }

        // The weight array is an identity index into the built list, since shop entries are shown
        // in list order.
        generatedWeights = new short[list.size()];
        for (int i = 0; i < generatedWeights.length; i++) {
            generatedWeights[i] = (short) i;
        }
        setItems(list, generatedWeights, true);
    }

    static void openCraftList(int count) {
        GameScreen.count = count;
        focusIndex = 0;
        loadCategory(focusIndex);
        description = null;
        Game.setState((byte) 52);
    }

    /** Rebuilds the list of owned items for the active tab. */
    static void loadCategory(int index) {
        short[] indices;
        if (index == 0) {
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
        int dstX = MapView.viewX + offsetX;
        int dstY = MapView.viewY + offsetY;
        drawFrame(dstX, dstY, 10000);
        drawHintIcon(1, dstX + 42, dstY - 1);
        Fighter hero = GameView.actors[0];

        for (int i = 0; i < rankOrder.length; i++) {
            boolean selected = i == focusIndex;
            Painter.drawIconFrame(11, 7, dstX + 25 + 45 * i, dstY + 35, 1, 2, 0, selected ? 1 : 0, (byte) 0,
                    (byte) 0, 10000);
            if (selected) {
                Painter.drawIcon(11, 38, dstX + 23 + 45 * i, dstY + 18, (byte) 0, (byte) 0, 10000);
            }
            Painter.drawIconFrame(11, 20, dstX + 26 + 45 * i, dstY + 26, 2, 8, selected ? 1 : 0, rankOrder[i],
                    (byte) 0, (byte) 0, 10000);
        }

        Painter.drawRoundRect(dstX + 17, dstY + 46, 142, 64, 4, 4, true, (byte) 0, 0x966C48, 10000);
        Painter.drawRoundRect(dstX + 17, dstY + 46, 142, 64, 4, 4, false, (byte) 0, 0x593A24, 10000);

        for (int i = 0; i < 18; i++) {
            Painter.drawIconFrame(11, 1, dstX + 23 + 20 * (i % 6), dstY + 49 + 20 * (i / 6), 3, 1, 2, 0, (byte) 0,
                    (byte) 0, 10000);
            if (scrollTop + i < generatedWeights.length) {
                short[] slot = (short[]) items.elementAt(generatedWeights[i + scrollTop]);
                IconDef itemDef = GameView.itemOf(slot);
                drawGridItem(dstX + 25 + 20 * (i % 6), dstY + 51 + 20 * (i / 6), itemDef.iconId, 10000);
                if (Game.currentState == 52) {
                    Painter.drawNumber(slot[2], 11, 59, dstX + 40 + 20 * (i % 6), dstY + 66 + 20 * (i / 6), 10, 0,
                            (byte) 8, 10000);
                }
                if (scrollTop + i == selected && cursorMode == 1) {
                    Painter.drawRoundRect(dstX + 10 + 20 * (i % 6), dstY + 69 + 20 * (i / 6), 50, 16, 4, 4, true,
                            (byte) 0, 0x966C48, 10001);
                    Painter.drawRoundRect(dstX + 10 + 20 * (i % 6), dstY + 69 + 20 * (i / 6), 50, 16, 4, 4, false,
                            (byte) 0, 0xECDB8A, 10001);
                    Painter.drawIcon(11, 29, dstX + 11 + 20 * (i % 6), dstY + 85 + 20 * (i / 6), (byte) 2, (byte) 0,
                            10001);
                    Painter.drawNumber(priceOf(itemDef), 11, 59, dstX + 59 + 20 * (i % 6), dstY + 83 + 20 * (i / 6),
                            11, -1, (byte) 8, 10001);
                }
            }
        }

        // Rows are counted rounding up, so 13 items make (13 + 5) / 6 = 3 rows.
        drawVerticalScrollBar(dstX + 154, dstY + 50, 58, 3,
                (generatedWeights.length + 5) / 6, selected / 6, 10000);

        if (cursorMode == 0) {
            drawWaveOffset(dstX + 56 + focusIndex * 45, dstY + 20, 10001);
        } else {
            drawWaveOffset(dstX + 30 + selected % 6 * 20, dstY + 40 + (selected - scrollTop) / 6 * 20, 10000);
        }

        if (cursorMode == 3) {
            drawCountDialog(10002);
        }

        drawHorizontalTiles(dstX + 22, dstY + 115, 15);
        drawTextBox(dstX + 21, dstY + 120, 134, 62);
        drawTopBar(dstX, dstY, 10000);
        drawScrollArrows(true, true);
        drawHelpLabel();
    }

    /**
     * The maximum is the item's stack limit, and the count starts at 1 so the first total equals
     * the unit price.
     */
    static void prepareBuy(int itemIndex) {
        totalCount = 1;
        lastRow = 1;

        short[] wanted = (short[]) items.elementAt(itemIndex);
        IconDef template = GameView.itemOf(wanted);
        lastColumn = priceOf(template);
        lastRow = template.maxStack;
        baseY = totalCount * lastColumn;
    }

    /**
     * When selling, the maximum is the count held in the slot, taken from element 2 of the stored
     * entry.
     */
    static void prepareSell(int itemIndex) {
        short[] stored = (short[]) items.elementAt(itemIndex);
        IconDef template = GameView.itemOf(stored);
        lastColumn = priceOf(template);
        totalCount = 1;
        lastRow = stored[2];
        baseY = totalCount * lastColumn;
    }

    static void drawCountDialog(int x) {
        int dstWidth = 100;
        int dstHeight = 80;
        int dstX = MapView.viewX + offsetX + (176 - dstWidth) / 2;
        int dstY = MapView.viewY + offsetY + (204 - dstHeight) / 2;

        Painter.drawRoundRect(dstX, dstY, dstWidth, dstHeight, 4, 4, true, (byte) 0, 0x966C48, x);
        Painter.drawRoundRect(dstX, dstY, dstWidth, dstHeight, 4, 4, false, (byte) 0, 0x593A24, x);
        Painter.drawText(Game.currentState == 53 ? "买入多少？" : "卖出多少？",
                dstX + dstWidth / 2, dstY + 15, (byte) 4, 0xF7E0A9, x);

        int dstX_1 = dstX + dstWidth / 2 - 8;
        int dstY_1 = dstY + 35;
        Painter.drawIconFrame(11, 6, dstX_1, dstY_1, 11, 1, totalCount / 10, 0, (byte) 0, (byte) 0, x);
        Painter.drawIconFrame(11, 6, dstX_1 + 10, dstY_1, 11, 1, totalCount % 10, 0, (byte) 0, (byte) 0, x);

        dstX_1 = dstX + dstWidth / 2;
        dstY_1 = dstY + 24;
        Painter.drawIconFrame(11, 67, dstX_1 - 10 * bonusFlag, dstY_1, 1, 2, 0, Game.globalTick / 2 % 2, (byte) 0,
                (byte) 0, x);
        Painter.drawIconFrame(11, 67, dstX_1 - 10 * bonusFlag, dstY_1 + 22, 1, 2, 0, Game.globalTick / 2 % 2,
                (byte) 0, (byte) 2, x);
        Painter.drawIconFrame(11, 35, dstX_1 - 20, dstY_1 + 10, 2, 1, Game.globalTick / 2 % 2, 0, (byte) 0,
                (byte) 1, x);
        Painter.drawIconFrame(11, 35, dstX_1 + 12, dstY_1 + 10, 2, 1, Game.globalTick / 2 % 2, 0, (byte) 0,
                (byte) 0, x);

        Painter.drawIcon(11, 29, dstX_1 - 10, dstY + 60, (byte) 6, (byte) 0, x);
        Painter.drawNumber(baseY, 11, 28, dstX_1 + 12, dstY + 64, 11, -2, (byte) 3, x);
    }

    /** Handles navigation and purchase/sale input for shop panels. */
    static void handleShopKey(int keyCode) {
        int length = generatedWeights.length;
        switch (cursorMode) {
        case 0:
            switch (keyCode) {
            case -3:
                // Adding length - 1 before the modulo steps left without a negative result, so tab
                // 0 wraps to the last tab.
                focusIndex = (byte) ((focusIndex + rankOrder.length - 1) % rankOrder.length);
                // Changing tabs rebuilds the list, so the scroll window and cursor are reset to
                // the first cell to stay within the new list.
                scrollTop = 0;
                selected = 0;
                if (Game.currentState == 53) {
                    buildItemList(focusIndex);
                } else {
                    loadCategory(focusIndex);
                }
                break;
            case -4:
                focusIndex = (byte) ((focusIndex + 1) % rankOrder.length);
                scrollTop = 0;
                selected = 0;
                if (Game.currentState == 53) {
                    buildItemList(focusIndex);
                } else {
                    loadCategory(focusIndex);
                }
                break;
            case -7:
                Game.setState((byte) 7);
                Game.stateTicks = 2;
                break;
            case -5:
            case -6:
                cursorMode = 1;
                updateSortedDescription();
                break;
            }
            break;
        case 1:
            switch (keyCode) {
            case -1:
                if (selected > 5) {
                    selected -= 6;
                }
                if (selected < scrollTop) {
                    // Snaps the window to the start of the selected row so the grid always scrolls
                    // by whole rows of six.
                    scrollTop = selected / 6 * 6;
                }
                updateSortedDescription();
                break;
            case -2:
                // Moving down is allowed until the first cell of the last row, but never stops
                // before cell 12, so a list of 14 items still lets the cursor reach 12..17; cells
                // past the list end are empty and the confirm key ignores them.
                if (selected < Math.max((length - 1) / 6 * 6, 12)) {
                    selected += 6;
                }
                if (selected >= scrollTop + 12) {
                    // Keeps the selection inside the two visible rows: with selected = 18 the
                    // window starts at (18 - 12) / 6 * 6 = 6, showing cells 6..17 plus the new row
                    // below the old window.
                    scrollTop = (selected - 12) / 6 * 6;
                }
                updateSortedDescription();
                break;
            case -3:
                // Left wraps inside the current row: (selected + 5) % 6 steps back one column, so
                // column 0 goes to column 5 of the same row without changing row.
                selected = selected / 6 * 6 + (selected + 5) % 6;
                updateSortedDescription();
                break;
            case -4:
                // Right wraps inside the current row the same way, column 5 going back to column
                // 0.
                selected = selected / 6 * 6 + (selected + 1) % 6;
                updateSortedDescription();
                break;
            case -5:
            case -6:
                // The cursor can rest on an empty cell below or past the last item; confirming
                // there does nothing.
                if (selected >= generatedWeights.length) {
                    return;
                }
                if (Game.currentState == 53) {
                    prepareBuy(generatedWeights[selected]);
                } else {
                    prepareSell(generatedWeights[selected]);
                }
                bonusFlag = 0;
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
                if (bonusFlag == 0) {
                    // Up adds 1 or 10 depending on the focused digit, capped at the limit; e.g.
                    // limit 25, count 20, tens step gives 25.
                    totalCount = Math.min(lastRow, totalCount + 1);
                } else {
                    totalCount = Math.min(lastRow, totalCount + 10);
                }
                // The dialog total is always unit price times count, recomputed after every change
                // so the display stays in step.
                baseY = lastColumn * totalCount;
                break;
            case -2:
                if (bonusFlag == 0) {
                    totalCount = Math.max(1, totalCount - 1);
                } else {
                    totalCount = Math.max(1, totalCount - 10);
                }
                baseY = lastColumn * totalCount;
                break;
            case -3:
                // The first left press only switches the focus to the tens digit when the limit
                // allows 10 or more; a second left press jumps to the limit.
                if (bonusFlag == 0 && lastRow >= 10) {
                    bonusFlag = 1;
                    break;
                }
                totalCount = lastRow;
                baseY = lastColumn * totalCount;
                break;
            case -4:
                // Right first returns focus from the tens digit to the units digit; from the units
                // digit it resets the count to 1.
                if (bonusFlag == 1) {
                    bonusFlag = 0;
                    break;
                }
                totalCount = 1;
                baseY = lastColumn * totalCount;
                break;
            case -7:
                cursorMode = 1;
                break;
            case -5:
            case -6:
                // Guard for a zero count; the up, down and jump keys never set it below 1, but an
                // item whose stack limit or held count is 0 leaves lastRow at 0.
                if (totalCount == 0) {
                    Game.startText(new String[] { "数量不能为0！" });
                    return;
                }
                cursorMode = 1;
                if (Game.currentState == 53) {
                    // The whole price total is compared against gold, so a purchase is
                    // all-or-nothing for the chosen quantity.
                    if (GameView.gold < baseY) {
                        Game.startText(new String[] { "金钱不足！" });
                        if (Config.flags[6] == 1) {
                            Game.instance.scene.triggerEvent(3);
                        }
                    } else {
                        short[] slot = (short[]) items.elementAt(generatedWeights[selected]);
                        byte kind = GameView.kindOf(slot[1]);
                        short index = GameView.indexOf(slot[1]);
                        // If the stack has no room, nothing is bought and no message is shown;
                        // gold is only taken after the item is added.
                        if (GameView.hasRoom(kind, index, totalCount)) {
                            GameView.addItem(kind, index, totalCount, true);
                            GameView.addGold(-baseY);
                            IconDef itemDef = GameView.itemByKind(kind, index);
                            Game.startText(new String[] {
                                    new StringBuffer().append("购入").append(totalCount).append("个")
                                            .append(itemDef.name).toString(),
                                    new StringBuffer().append("消费").append(baseY).append("金").toString()
                            });
                        }
                    }
                } else {
                    short[] slot = (short[]) items.elementAt(generatedWeights[selected]);
                    // Clamps the sale to the count now held in the slot, then recomputes the total
                    // so the gold added matches what is removed.
                    totalCount = Math.min(totalCount, slot[2]);
                    baseY = totalCount * lastColumn;
                    // The slot is reduced before the list is rebuilt, because loadCategory rereads
                    // the owned slots and an emptied slot must drop out of the grid.
                    GameView.reduceSlot(generatedWeights[selected], totalCount);
                    loadCategory(focusIndex);
                    updateSortedDescription();
                    GameView.addGold(baseY);
                    // The item is looked up from the slot array read before the reduction, so its
                    // name is still known when the slot has been used up.
                    IconDef itemDef = GameView.itemOf(slot);
                    Game.startText(new String[] {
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
}
