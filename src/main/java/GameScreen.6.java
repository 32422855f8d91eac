import java.util.Vector;

public class GameScreen {
    static final int HIGHLIGHT_COLOR = 12309122;
    static final byte DEFAULT_LEVEL = 1;
    static final int PANEL_WIDTH = 170;
    public static int offsetX = 32;
    public static int offsetY = 58;

    static boolean animReverse;

    static byte[] buffer;
    static boolean gold;
    static byte charWidth;
    static short[][][] gridCells;

    static String[] itemList;
    static int count;
    static int lastRow;

    static int baseY;
    static short bonusValue;
    static byte craftState;
    static int craftCost;
    static short[] gearStats;
    static byte tabIndex;
    static int scrollOffset2;
    static byte actionState;
    static boolean flagHover;
    static byte cursorMode;
    static byte cellOffsetX;
    static byte cellOffsetY;
    static final byte MIN_SLOT = 0;
    static Vector items;
    static short[] cellHits;
    static int scrollTop;
    static int selected;
    static int selectedColor;
    static int glyphWidth;
    static byte confirmChoice;
    static final byte MAX_TAB = 5;
    static String[] descriptions;
    static String[] aboutLines;
    static boolean dirty;

    public static void drawCraftPanel() {
        final int centerX = MapView.viewX + offsetX;
        final int topY = MapView.viewY + offsetY;

        drawFrame(centerX, topY, 10000);
        drawHintIcon(2, centerX + 42, topY - 1);

        final Actor player = Player.actors[0];

        Painter.drawBorder(centerX + 18, topY + 24, 91, 44,
                    4, 4, true, (byte) 0, 9858120,
                    10000);
        Painter.drawBorder(centerX + 18, topY + 24, 91, 44,
                    4, 4, false, (byte) 0, 5847588,
                    10000);
        // Eight cells in a 4x2 grid of 20-pixel pitch: cell i sits at column i % 4, row i / 4,
        // offset by scrollTop entries.
        for (int i = 0; i < 8; i++) {
            Painter.drawImage(11, 1, centerX + 21 + 20 * (i % 4), topY + 27 + 20 * (i / 4),
                    3, 1, 2, 0, (byte) 0, (byte) 0,
                    10000);
            // cellHits lists only the craftable slots, so the grid of 8 cells can run past its
            // end; empty cells still get their frame drawn first.
            if (scrollTop + i >= cellHits.length) {
                continue;
            }
            // Each entry of Player.slots is a short[]; index 1 is the item id and index 2 is the
            // stack count drawn at the cell's lower right.
            final short[] kind = (short[]) Player.slots.elementAt(cellHits[i + scrollTop]);
            final IconDef def = Player.itemOf(kind);
            drawGridItem(centerX + 23 + 20 * (i % 4), topY + 29 + 20 * (i / 4),
                    def.iconId, 10000);
            Painter.drawImage(kind[2], 11, 59,
                    centerX + 38 + 20 * (i % 4), topY + 44 + 20 * (i / 4),
                    10, 0, (byte) 8, 10000);
        }
        // The row count rounds up, e.g. 9 entries give (9 + 3) / 4 = 3 rows.
        drawVerticalScrollBar(centerX + 106, topY + 28, 38, 3,
                    (cellHits.length + 3) / 4, selected / 4,
                    10000);
        // The cursor row is taken relative to scrollTop, so it stays inside the two visible rows
        // whenever the handlers keep scrollTop aligned to a multiple of 4.
        drawCursor(centerX + 32 + selected % 4 * 20,
                topY + 18 + (selected - scrollTop) / 4 * 20,
                10000);
        if (gearStats != null) {
            Painter.drawImage(gearStats, Fighter.previewAction, Fighter.previewFrame,
                    centerX + 108, topY + 70 + MainCanvas.globalTick / 2 % 3, MainCanvas.globalTick / 2 % 3,
                    false, (byte) 2, 10000);
        }
        drawHorizontalTiles(centerX + 22, topY + 72, 15);
        Painter.drawBorder(centerX + 21, topY + 77, 134, 60,
                    4, 4, true, (byte) 0, 9858120,
                    10000);
        Painter.drawBorder(centerX + 21, topY + 77, 134, 60,
                    4, 4, false, (byte) 0, 5847588,
                    10000);
        Painter.drawBorder(centerX + 20, topY + 139, 136, 42,
                    4, 4, true, (byte) 0, 9858120,
                    10000);
        Painter.drawBorder(centerX + 20, topY + 139, 136, 42,
                    4, 4, false, (byte) 0, 5847588,
                    10000);
        if (selected < cellHits.length) {
            final short[] kind = (short[]) items.elementAt(cellHits[selected]);
            final Item item = Player.equipments[Player.indexOf(kind[1])];
            String name = item.name;
            int level = 0;
            // A trailing "+N" in the name is the current forge level
            if (name.charAt(name.length() - 2) == '+') {
                level = name.charAt(name.length() - 1) - 48;
                name = name.substring(0, name.length() - 2);
            }
            Painter.drawText(name, centerX + 24, topY + 90, (byte) 1,
                                    65526, 10000);
            // The level badge starts right after the name, assuming every character is
            // MainCanvas.charWidth wide.
            int levelX = centerX + 24 + name.length() * MainCanvas.charWidth;
            if (level > 0) {
                levelX += 2;
                Painter.drawTile(11, 5, levelX, topY + 85, 70, 0, 7, 11, (byte) 0, (byte) 0, 10000);
                Painter.drawTile(11, 5, levelX + 7, topY + 85, 7 * level, 0, 7, 11, (byte) 0, (byte) 0, 10000);
                // The plus sign and one digit tile take 7 pixels each, 14 in all.
                levelX += 14;
            }
            levelX += 4;
            // A positive posX picks the first stat label and value; otherwise posY is shown with
            // the other label.
            if (item.posX > 0) {
                Painter.drawImage(11, 61, centerX + 26, topY + 103, (byte) 0, (byte) 0, 10000);
                Painter.drawTile(11, 5, centerX + 50, topY + 105, 70, 0, 7, 11, (byte) 0, (byte) 0, 10000);
                Painter.drawImage(item.posX, 11, 5, centerX + 57, topY + 105, 11, 0, (byte) 0, 10000);
            }
            else {
                Painter.drawImage(11, 62, centerX + 26, topY + 103, (byte) 0, (byte) 0, 10000);
                Painter.drawTile(11, 5, centerX + 50, topY + 105, 70, 0, 7, 11, (byte) 0, (byte) 0, 10000);
                Painter.drawImage(item.posY, 11, 5, centerX + 57, topY + 105, 11, 0, (byte) 0, 10000);
            }
            // bonusValue is -1 when the selected item has no recipe; then only its current effects
            // are shown.
            if (bonusValue != -1) {
                // Recipe columns used here: 0 result id, 2 gold fee, 3 value shown beside the
                // first cost icon, 6 material id, 7 material count.
                final short id = Crafting.recipes[bonusValue][0];
                final short moneyCost = Crafting.recipes[bonusValue][3];
                final short coin = Crafting.recipes[bonusValue][2];
                final short itemId = Crafting.recipes[bonusValue][6];
                final short amount = Crafting.recipes[bonusValue][7];
                final Item outItem = Player.equipments[Player.indexOf(id)];
                final IconDef needDef = Player.items[Player.indexOf(itemId)];
                Painter.drawImage(11, 60, levelX, topY + 85, (byte) 0, (byte) 0, 10000);
                Painter.drawTile(11, 68, levelX + 23, topY + 85, 70, 0, 7, 11, (byte) 0, (byte) 0, 10000);
                // The upgraded level is shown as level + 1, one digit tile.
                Painter.drawTile(11, 68, levelX + 30, topY + 85, 7 * (level + 1), 0, 7, 11, (byte) 0, (byte) 0, 10000);
                Painter.drawImage(11, 60, centerX + 88, topY + 105, (byte) 0, (byte) 0, 10000);
                Painter.drawTile(11, 68, centerX + 110, topY + 105, 70, 0, 7, 11, (byte) 0, (byte) 0, 10000);
                if (outItem.posX > 0) {
                    Painter.drawImage(outItem.posX, 11, 68, centerX + 117, topY + 105, 12, 0, (byte) 0, 10000);
                }
                else {
                    Painter.drawImage(outItem.posY, 11, 68, centerX + 117, topY + 105, 12, 0, (byte) 0, 10000);
                }
                drawRecipeSlots(outItem, centerX + 26, topY + 121, 10000);
                drawGridItem(centerX + 26, topY + 145, needDef.iconId, 10000);
                Painter.drawText(needDef.name + " x " + amount, centerX + 46, topY + 152, (byte) 1,
                                        65526, 10000);
                Painter.drawImage(11, 63, centerX + 23, topY + 164, (byte) 0, (byte) 0, 10000);
                Painter.drawImage(11, 29, centerX + 97, topY + 163, (byte) 0, (byte) 0, 10000);
                drawHorizontalTiles(centerX + 72, topY + 177, 3);
                drawHorizontalTiles(centerX + 118, topY + 177, 4);
                drawNumber(moneyCost, 0, centerX + 72, topY + 166, 10000);
                Painter.drawImage(coin, 11, 6, centerX + 135, topY + 166, 11, 0, (byte) 3, 10000);
            }
            else {
                drawRecipeSlots(item, centerX + 26, topY + 121, 10000);
            }
            // craftState 1 asks a plain confirmation; 2 offers to buy the missing materials at
            // craftCost gold.
            if (craftState == 1) {
                drawMessageBox("确定锻造？", new String[] { "是", "否" }, 10002);
            }
            else if (craftState == 2) {
                drawTwoSectionMenu(new String[] { "材料不足！花费", craftCost + "金补齐材料", "并确保锻造成功" }, new String[] { "是", "否" },
                        10002);
            }
        }
        drawHelpLabel();
        drawTopBar(centerX, topY, 10000);
        drawScrollArrows(true, true);
    }

    /**
     * craftState 0 moves the grid cursor; states 1 and 2 run the yes/no dialog, where
     * confirmChoice 0 means yes.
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
                        if (bonusValue != -1) {
                            // The gold fee is always charged. When materials are short, fee plus
                            // missing-material cost is doubled, e.g. fee 100 and shortfall 50 give
                            // 300.
                            craftCost = Crafting.recipes[bonusValue][2];
                            if (Crafting.canCraft(Crafting.recipes[bonusValue])) {
                                craftState = 1;
                                break;
                            }
                            // Missing materials are bought with gold at double price
                            craftCost += Crafting.missingCost(Crafting.recipes[bonusValue]);
                            craftCost *= 2;
                            craftState = 2;
                            break;
                        }
                        break;
                    }
                    case -4: {
                        // Left and right wrap within the current row of four, e.g. from 7 right
                        // goes to 4 and left goes to 6.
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
                        // The limit is the first index of the last row, but at least 4, so down
                        // can move into the second row even with four or fewer items; the draw and
                        // updateSelection handle a selection past the list.
                        if (selected < Math.max((len - 1) / 4 * 4, 4)) {
                            selected += 4;
                        }
                        // Once the cursor leaves the two visible rows, the view scrolls so the
                        // cursor is on the lower row.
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
                            // The third argument says whether the missing materials are being
                            // bought.
                            Crafting.tryCraft(Crafting.recipes[bonusValue], craftCost, craftState == 2);
                            craftState = 0;
                            confirmChoice = 0;
                            // The list is rebuilt after crafting because the item or its materials
                            // may have changed; updateSelection then refreshes the recipe and
                            // preview for the same index.
                            setItems(Player.slots, Player.slotsOfKind(1), false);
                            updateSelection();
                            break;
                        }
                        craftState = 0;
                        confirmChoice = 0;
                        break;
                    }
                    case -2:
                    case -1: {
                        // With only two choices, up and down both toggle.
                        confirmChoice = (byte) ((confirmChoice == 0) ? 1 : 0);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * At most the first two effects are drawn, left to right; x advances by the width of each
     * label and its value.
     */
    static void drawRecipeSlots(final Item item, int x, final int y, final int clip) {
        if (item.effects == null) {
            return;
        }
        for (int i = 0; i < 2; ++i) {
            if (i >= item.effects.length) {
                continue;
            }
            final short kind = item.effects[i][0];
            final short idx = item.effects[i][1];
            final short specificIdx = item.effects[i][2];
            // Kind 3 and kinds 9 and up use the 60-pixel-wide label sheet (65), kind 3 at row 2.
            // Kinds below 9 use the 30-pixel sheet (64), with rows above 3 moved up one because
            // kind 3 has no row there.
            if (kind == 3) {
                Painter.drawTile(11, 65, x, y, 0, 30, 60, 15, (byte) 0, (byte) 0, clip);
                x += 60;
            } else {
                if (kind < 9) {
                    int finalKind = kind;
                    if (kind > 3) {
                        finalKind = kind - 1;
                    }
                    Painter.drawTile(11, 64, x, y, 0, 15 * finalKind, 30, 15, (byte) 0, (byte) 0, clip);
                    x += 30;
                } else {
                    Painter.drawTile(11, 65, x, y, 0, 15 * (kind - 9), 60, 15, (byte) 0, (byte) 0, clip);
                    x += 60;
                }
                Painter.drawTile(11, 68, x, y + 2, 70, 0, 7, 11, (byte) 0, (byte) 0, clip);
                // A positive third field is drawn as the value; otherwise the second field is
                // drawn in mode 1, with its extra 7-pixel suffix tile.
                if (specificIdx > 0) {
                    Painter.drawImage(specificIdx, 11, 68, x + 7, y + 2, 12, 0, (byte) 0, clip);
                } else {
                    drawNumber(idx, 1, x + 7, y + 2, clip);
                    x += 7;
                }
                x += 30;
            }
        }
    }

    /**
     * Sets bonusValue to the recipe for the selected entry, or -1 with no preview when the
     * selection is past the list.
     */
    static void updateSelection() {
        if (selected < cellHits.length) {
            final short[] entry = (short[]) items.elementAt(cellHits[selected]);
            bonusValue = (short) Crafting.findRecipeIndex(entry[1]);
            final Actor player = Player.actors[0];
            gearStats = null;
            gearStats = new short[5];
            byte wpsmt = 0;
            Object slotItem = null;
            final Item item = (Item) Player.itemOf(entry);
            final byte dir = item.dir;
            byte pos = -1;
            // Finds the body-motion group whose entries include the item's dir; pos stays -1 when
            // none match, so the preview shows only equipped gear.
            for (byte i = 0; i < Fighter.bodyMotions[0].length; i = (byte) (i + 1)) {
                for (byte j = 0; j < Fighter.bodyMotions[0][i].length; j = (byte) (j + 1)) {
                    if (Fighter.bodyMotions[0][i][j] == dir) {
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
                wpsmt = item.bonus;
            } else if (player.equipped[0] != null) {
                wpsmt = ((Item) Player.itemOf(player.equipped[0])).bonus;
            }
            // Each preview part id is a per-part base (12000 to 16000) plus the bonus byte; parts
            // 1 and 4 always use their base.
            gearStats[2] = (short) (14000 + wpsmt);
            byte v4 = 0;
            if (pos == 2) {
                v4 = item.bonus;
            } else if (player.equipped[2] != null) {
                v4 = ((Item) Player.itemOf(player.equipped[2])).bonus;
            }
            gearStats[3] = (short) (15000 + v4);
            byte slot1Bonus = 0;
            if (pos == 1) {
                slot1Bonus = item.bonus;
            } else if (player.equipped[1] != null) {
                slot1Bonus = ((Item) Player.itemOf(player.equipped[1])).bonus;
            }
            gearStats[0] = (short) (12000 + slot1Bonus);
            gearStats[1] = 13000;
            gearStats[4] = 16000;
        } else {
            bonusValue = -1;
            gearStats = null;
        }
    }

    static void drawNumber(final int value, final int mode, final int x, final int y, final int clip) {
        int wds = 1;
        int kk = 10;
        // wds counts decimal digits, e.g. 250 gives 3, so the suffix tile follows the digits at 6
        // or 7 pixels each. Values of zero or less count as one digit.
        while (value >= kk) {
            kk = kk * 10;
            wds++;
        }
        if (mode == 0) {
            Painter.drawImage(value, 11, 6, x, y, 11, 0, (byte) 0, clip);
            Painter.drawTile(11, 6, x + wds * 6, y, 60, 0, 6, 11, (byte) 0, (byte) 0, clip);
        } else {
            Painter.drawImage(value, 11, 68, x, y, 12, 0, (byte) 0, clip);
            Painter.drawTile(11, 68, x + wds * 7, y, 77, 0, 7, 11, (byte) 0, (byte) 0, clip);
        }
    }

    static void showHelp() {
        MainCanvas.startText(new String[] { "#A金#B钱#C不#D足#W#A金#B钱#C不#D足#Wyy#A金#B钱#C不#D足#W！xxxxxxxx" });
    }

    static void drawResourcePanel() {
        final int centerX = MapView.viewX + offsetX;
        final int topY = MapView.viewY + offsetY;

        drawFrame(centerX, topY, 10000);

        final int barOffsetX = centerX + 88 - 60;
        final int barOffsetY = topY + 100 - 5;
        final int STRING_WIDTH = 120;
        final int imgHeight = 10;
        Painter.drawTile(11, 69, centerX + 25, topY + 35, 0, 0, 47, 11, (byte) 0, (byte) 0, 10000);
        Painter.drawTile(11, 69, centerX + 100, topY + 35, 0, 22, 47, 11, (byte) 0, (byte) 0, 10000);
        Painter.drawImage(Player.HP_THRESHOLD, 11, 68, centerX + 93, topY + 35, 12, 0, (byte) 6, 10000);
        Painter.drawTile(11, 68, centerX + 93, topY + 35, 77, 0, 7, 11, (byte) 0, (byte) 0, 10000);
        Painter.drawBar(centerX + 32, topY + 57,
                112 * Player.HP_THRESHOLD / 100, 4, true, (byte) 0,
                15675954, 10000);
        Painter.drawBorder(centerX + 30, topY + 55,
                115, 7, 6, 6, false, (byte) 0,
                0, 10000);
        Painter.drawTile(11, 69, centerX + 25, topY + 85, 0, 11, 47, 11, (byte) 0, (byte) 0, 10000);
        Painter.drawTile(11, 69, centerX + 100, topY + 85, 0, 33, 47, 11, (byte) 0, (byte) 0, 10000);
        Painter.drawImage(Player.MP_THRESHOLD, 11, 68, centerX + 93, topY + 85, 12, 0, (byte) 6, 10000);
        Painter.drawTile(11, 68, centerX + 93, topY + 85, 77, 0, 7, 11, (byte) 0, (byte) 0, 10000);
        Painter.drawBar(centerX + 32, topY + 107,
                112 * Player.MP_THRESHOLD / 100, 4, true, (byte) 0,
                40191, 10000);
        Painter.drawBorder(centerX + 30, topY + 105,
                115, 7, 6, 6, false, (byte) 0,
                0, 10000);
        Painter.drawTile(11, 69, centerX + 25, topY + 135, 0, 44, 47, 11, (byte) 0, (byte) 0, 10000);
        Painter.drawImage(Sound.volume, 11, 68, centerX + 93, topY + 135, 12, 0, (byte) 6, 10000);
        Painter.drawTile(11, 68, centerX + 93, topY + 135, 77, 0, 7, 11, (byte) 0, (byte) 0, 10000);
        Painter.drawBar(centerX + 32, topY + 157,
                112 * Sound.volume / 100, 4, true, (byte) 0,
                3014400, 10000);
        Painter.drawBorder(centerX + 30, topY + 155,
                115, 7, 6, 6, false, (byte) 0,
                0, 10000);
        Painter.drawImage(11, 35, centerX + 18, topY + 53 + tabIndex * 50, 2, 1,
                MainCanvas.globalTick / 2 % 2, 0, (byte) 0, (byte) 1, 10000);
        Painter.drawImage(11, 35, centerX + 150, topY + 53 + tabIndex * 50, 2, 1,
                MainCanvas.globalTick / 2 % 2, 0, (byte) 0, (byte) 0, 10000);
        drawCursor(centerX + 148, topY + 25 + tabIndex * 50, 10000);
        drawTopBar(centerX, topY, 10000);
        drawScrollArrows(false, true);
    }

    static void adjustSettings(final int key) {
        switch (key) {
            case -7: {
                MainCanvas.setState(MainCanvas.previousState);
                break;
            }
            case -2: {
                // Three rows wrap around; adding 2 modulo 3 steps back without going negative.
                tabIndex = (byte) ((tabIndex + 1) % 3);
                break;
            }
            case -1: {
                tabIndex = (byte) ((tabIndex + 2) % 3);
                break;
            }
            case -4: {
                switch (tabIndex) {
                    case 0: {
                        // Thresholds move in steps of 10 and are kept between 10 and 90.
                        Player.HP_THRESHOLD = (byte) Math.min(Player.HP_THRESHOLD + 10, 90);
                        break;
                    }
                    case 1: {
                        Player.MP_THRESHOLD = (byte) Math.min(Player.MP_THRESHOLD + 10, 90);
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
                switch (tabIndex) {
                    case 0: {
                        Player.HP_THRESHOLD = (byte) Math.max(Player.HP_THRESHOLD - 10, 10);
                        break;
                    }
                    case 1: {
                        Player.MP_THRESHOLD = (byte) Math.max(Player.MP_THRESHOLD - 10, 10);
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
        final int w = 138;
        final int h = 166;
        final int containerx = centerX + 88 - w / 2;
        final int containery = topY + 21;
        drawScrollList(descriptions, containerx, containery, w, h, 19, 10000);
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

    public static void drawScrollList(final String[] txt, final int x, final int y, final int width, final int height, final int rowHeight, final int clip) {
        // Wraps text to the number of characters that fit the width minus a 4-pixel margin;
        // drawWrappedText returns the number of lines used.
        final int charsPerLine = (width - 4) / MainCanvas.charWidth;
        Painter.setClip(x, y, width, height, clip);
        final int baseY = y - scrollOffset2;
        int ys = 0;
        for (int i = 0; i < txt.length; ++i) {
            ys += drawWrappedText(txt[i], x, baseY + ys * rowHeight,
                                    rowHeight, 5640706,
                                    clip, charsPerLine, (byte) 0);
        }
        // Restores the full 240x320 view clip after the list.
        Painter.setClip(MapView.viewX, MapView.viewY, 240, 320, clip);
        final int totalHeight = ys * rowHeight;
        drawVerticalScrollBar(x + width, y, height, 1,
                                totalHeight - height + 1, scrollOffset2, clip);
        // Each frame scrolls 5 pixels in the direction of actionState, which stays set until
        // resetScroll.
        scrollOffset2 += actionState * 5;
        // flagHover becomes true when the bottom is reached. The upper clamp runs before the lower
        // one, so text shorter than the box settles at 0.
        flagHover = (scrollOffset2 >= totalHeight - height);
        scrollOffset2 = Math.min(totalHeight - height, scrollOffset2);
        scrollOffset2 = Math.max(0, scrollOffset2);
    }

    static void drawExitConfirm() {
        final int centerX = MapView.viewX + offsetX;
        final int topY = MapView.viewY + offsetY;

        drawFrame(centerX, topY, 10000);
        // previousState 2 means quitting the game; otherwise the player returns to the main menu
        // and unsaved progress is lost.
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
                if (MainCanvas.previousState == 2) {
                    MainCanvas.setState((byte) 17);
                    break;
                }
                Player.instance.launch((byte) 5, (byte) 2);
                break;
            }
        }
    }

    static void drawHelpPanel() {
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
        // The dimmed background uses layer 9999, below the panel's 10000, so the panel draws on
        // top.
        Painter.fillBackground(MapView.viewX, MapView.viewY, 240, 320,
                                    2013265920, 9999);
        Painter.drawImage(11, 31, centerX + 12, topY + 19, (byte) 0, (byte) 0, clip);
        Painter.drawImage(11, 30, centerX, topY, (byte) 0, (byte) 0, clip);
        // The right corner reuses image 30, drawn with a transform value of 6 at 176 pixels
        // across.
        Painter.drawImage(11, 30, centerX + 176, topY, (byte) 6, (byte) 1, clip);
    }
}
