import java.util.Vector;

public class GameScreen
{

    static final int SIGNATURE = 12309122;

    static final byte MIN_SLOT = 0;

    public static int offsetX = 32;
    public static int offsetY = 58;

    static final int PANEL_WIDTH = 170;

    static short[][][] gridCells;

    static Vector items;
    static short[] cellHits;
    static int selected;
    static int selectedColor;
    static String[] description;
    static boolean dirty;
    static int dialogHeight;
    static int scrollTop;
    static boolean confirmOpen;
    static byte confirmChoice;

    static byte currentTab2;

    static boolean animReverse;
    static int scrollOffset;

    static byte[] buffer;
    static byte lineSpacing;
    static int columnX;
    static final byte FLAG_ALL = 4;
    static String[] itemList;
    static int slotTableIndex;
    static int lastRow;
    static byte cursorMode;
    static boolean hasSelection;
    static byte cellOffsetY;
    static boolean flagHover;
    static char[][] glyphRows;

    /**
     * Paint the item and equipment screen: equipment slots on top, the item grid, the hero and the description box.
     */
    static void drawPanel() {
        int baseX = offsetX + MapView.viewX;
        int baseY = offsetY + MapView.viewY;
        final Fighter hero = GameView.actors[0];
        // Outer frame + title
        drawMenuFrame(baseX, baseY, 10000);
        drawButtonLabel(0, baseX + 53, baseY);
        if (hero.setBonus) {
            byte[][] DIAMOND_DOTS = {
                {0, 0, 74, 36},
                {0, 36, 39, 35},
                {40, 36, 50, 35},
                {0, 72, 38, 31},
                {39, 72, 52, 31}
            };
            // globalTick/2 % 3 picks one of three frames, each held for two ticks.
            switch (MainCanvas.globalTick / 2 % 3) {
            case 0:
                Painter.drawClip(11, 25, baseX + 15, baseY + 18, DIAMOND_DOTS[0],
                    (byte) 0, (byte) 0, 10000);
                Painter.drawClip(11, 25, baseX + 15 + 74, baseY + 18, DIAMOND_DOTS[0],
                    (byte) 0, (byte) 1, 10000);
                break;
            case 1:
                Painter.drawClip(11, 25, baseX + 25, baseY + 18,
                    DIAMOND_DOTS[1], (byte) 0, (byte) 0, 10000);
                Painter.drawClip(11, 25, baseX + 25 + 39, baseY + 18,
                    DIAMOND_DOTS[2], (byte) 0, (byte) 0, 10000);
                Painter.drawClip(11, 25, baseX + 25 + 89, baseY + 18,
                    DIAMOND_DOTS[1], (byte) 0, (byte) 1, 10000);
                break;
            case 2:
                Painter.drawClip(11, 25, baseX + 25, baseY + 21, DIAMOND_DOTS[3],
                    (byte) 0, (byte) 0, 10000);
                Painter.drawClip(11, 25, baseX + 25 + 38, baseY + 21,
                    DIAMOND_DOTS[4], (byte) 0, (byte) 0, 10000);
                Painter.drawClip(11, 25, baseX + 25 + 90, baseY + 21, DIAMOND_DOTS[3],
                    (byte) 0, (byte) 1, 10000);
                break;
            }
        }
        // The 4 equipment slots
        for (int slot = 0; slot < 4; slot++) {
            Painter.drawCell(11, 1, baseX + 34 + 31 * slot, baseY + 23,
                3, 1, 1, 0, (byte) 0, (byte) 0, 10000);
            if (hero.equipSlots[slot] != null)
                drawGridItem(baseX + 36 + 31 * slot, baseY + 25,
                    GameView.equipments[GameView.indexOf(hero.equipSlots[slot][1])].iconId,
                    10000);
            // The slot border flashes between white and red every two ticks while the set bonus is
            // active.
            if (hero.setBonus) Painter.drawRoundRect(baseX + 35 + 31 * slot, baseY + 24, 16, 16,
                2, 2, false, (byte) 0,
                MainCanvas.globalTick / 2 % 2 == 0 ? 0xffffff : 0xff0000, 10000);
        }
        // Item grid background
        Painter.drawRoundRect(baseX + 16, baseY + 46, 91, 64, 4, 4, true, (byte) 0, 0x966C48,
            10000);
        Painter.drawRoundRect(baseX + 16, baseY + 46, 91, 64, 4, 4, false, (byte) 0, 0x593A24,
            10000);
        // Item/equip cells (4×3)
        for (int slot = 0; slot < 12; slot++) {
            Painter.drawCell(11, 1, baseX + 19 + 20 * (slot % 4), baseY + 49 + 20 * (slot / 4),
                3, 1, 2, 0, (byte) 0, (byte) 0, 10000);
            // Cells past the end of the list are drawn empty, with no icon and no count.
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
        if (selected >= 0) {
            drawWaveOffset(
                baseX + 30 + selected % 4 * 20,
                baseY + 40 + (selected - scrollTop) / 4 * 20, 10000);
        } else {
            // Maps -1..-4 to slot columns 0..3, each 31 pixels apart, matching the slot drawing
            // above.
            drawWaveOffset(baseX + 45 + 31 * (-1 - selected), baseY + 15,
                10000);
        }
        // Filled black ellipse
        Painter.drawArc(baseX + 127, baseY + 92, 16, 8, 0, 360, true, (byte) 0, 0,
            10000);
        // Hero (animated)
        Painter.drawAnimation(hero.portraitId, PakLoader.roleFrames, PakLoader.roleClips,
            baseX + 105, baseY + 100 + MainCanvas.globalTick / 2 % 3,
            MainCanvas.globalTick / 2 % 3, false, (byte) 2, 10000);
        drawHorizontalTiles(baseX + 22, baseY + 115, 15);
        // Item description panel
        Painter.drawRoundRect(baseX + 21, baseY + 121, 134, 67, 4, 4, true, (byte) 0, 0x966C48,
            10000);
        drawTextBox(baseX + 21, baseY + 121, 134, 67);
        drawTopBar(baseX, baseY, 10000);
        drawScrollArrows(true, true);
        if (confirmOpen) {
            drawMessageBox("确认使用？", new String[]{ "是","否" }, 10000);
        }
    }

    /**
     * Handle a key on the item/equipment screen: the use-confirmation dialog when it is open, else cursor movement over the equipment slots and the item grid, unequipping, using and equipping items (with a level check), and leaving the screen.
     */
    static void handleKey(int key) {
        int count = GameView.slots.size();

        if (confirmOpen) {
            switch (key) {
            case -1:
            case -2:
                // Only two choices exist, so up and down both toggle between 0 and 1.
                confirmChoice = (byte) (confirmChoice == 0 ? 1 : 0);
                return;
            case -5:
            case -6:
                // Choice 0 is the first button, "是"; the use call relies on selected still
                // pointing at the entry that opened the dialog.
                if (confirmChoice == 0) {
                    //选择“是”
                    short[] itemId = (short[]) GameView.slots.elementAt(selected);
                    StatusEffect item = (StatusEffect) GameView.itemOf(itemId);
                    GameView.useItem(itemId, GameView.actors[0]);
                    updateDescription();
                }

                // The dialog closes whichever choice was confirmed.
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
                if (selected > 3) {
                    selected -= 4;
                    if (selected < scrollTop) {
                        // Rounding down to a multiple of 4 keeps scrollTop on a row boundary, so
                        // the grid's slot % 4 column math still matches the cursor.
                        scrollTop = selected / 4 * 4;
                    }
                } else if (selected >= 0 && selected <= 3) {
                    selected = -1;
                }

                updateDescription();
                break;
            case -2: // down
                if (selected < 0) {
                    selected = 0;
                } else if (selected < Math.max((count - 1) / 4 * 4, 8)) {
                    selected += 4;
                    // Only two rows (8 cells) are treated as visible when scrolling down, although
                    // the grid draws three rows; scrollTop is kept a multiple of 4 so drawn rows
                    // stay aligned.
                    if (selected >= scrollTop + 8) {
                        // Example: selected 12 gives scrollTop (12 - 8)/4*4 = 4.
                        scrollTop = (selected - 8) / 4 * 4;
                    }
                }

                updateDescription();
                break;
            case -3: // left
                if (selected >= 0) {
                    // Wraps within the current row: (selected + 3) % 4 is one column to the left,
                    // so column 0 goes to column 3 of the same row. Example: 8 becomes 11.
                    selected = selected / 4 * 4 + (selected + 3) % 4;
                } else {
                    // Equipment slots are -1 to -4 and left moves toward -1, wrapping from -1 to
                    // -4.
                    selected = selected + 1 < 0 ? selected + 1 : -4;
                }

                updateDescription();
                break;
            case -4: // right
                if (selected >= 0) {
                    selected = selected / 4 * 4 + (selected + 1) % 4;
                } else {
                    // Right moves from -1 toward -4 and wraps back to -1.
                    selected = selected - 1 >= -4 ? selected - 1 : -1;
                }

                updateDescription();
                break;
            case -5:
            case -6:
                // The cursor can sit on an empty cell past the last entry; confirming there does
                // nothing.
                if (selected >= count) return;

                Fighter who = GameView.actors[0];
                // Negative selection means an equipment slot: -1 .. -4
                if (selected < 0) {
                    // Slot number is -selected - 1, so -1 is slot 0 and -4 is slot 3.
                    if (who.equipSlots[(-selected) - 1] != null) {
                        GameView.unequipSlot(who, (-selected) - 1);
                        MainCanvas.startText(new String[]{"已卸下！"});
                        updateDescription();
                    }

                    return;
                }

                short[] entry = (short[]) GameView.slots.elementAt(selected);
                byte type = GameView.kindOf(entry[1]);
                short index = GameView.indexOf(entry[1]);
                if (type == 0) {
                    if (GameView.isUsable(entry)) {
                        confirmOpen = true;
                        confirmChoice = 0;
                    }
                } else if (type == 1) {
                    byte position = GameView.equipments[index].direction;
                    if (GameView.equipments[index].state > who.level) {
                        MainCanvas.startText(new String[]{"等级不足！"});
                        return;
                    }

                    // Looks up which body slot accepts this equipment's direction value in the
                    // table row slotTableIndex; pos stays -1 when no row lists it and the item is
                    // then not equipped.
                    byte pos = -1;
                    for (byte i = 0; i < PakLoader.bodyMotions[slotTableIndex].length;
                        i++) {
                        for (byte j = 0;
                            j < PakLoader.bodyMotions[slotTableIndex][i].length; j++) {
                            if (PakLoader.bodyMotions[slotTableIndex][i][j] == position) {
                                pos = i;
                                // This break only leaves the inner loop; the check below ends the
                                // outer search at the first match.
                                break;
                            }
                        }

                        if (pos != -1) {
                            break;
                        }
                    }

                    if (pos != -1) {
                        GameView.equipSlot(who, pos, selected);
                        if (who.setBonus) MainCanvas.startText(
                            new String[]{"套装集齐(装备效果提升)"});
                        else MainCanvas.startText(new String[]{"已装备"});
                    }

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
            // An equipped slot stores its item without the category, so it is repacked as category
            // 1 and wrapped as a one-count entry {0, key, 1} to go through describeItem.
            if (GameView.actors[0].equipSlots[(-selected) - 1] != null) {
                short packed = GameView.packKey(1,
                    GameView.actors[0].equipSlots[(-selected) - 1][1]);
                description = describeItem(new short[]{0, packed, 1});
            }
        } else if (selected < GameView.slots.size()) {
            description = describeItem((short[]) GameView.slots.elementAt(selected));
        }
    }

    static void updateSortedDescription() {
        // Indices at or past the end of cellHits clear the description.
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
    private static void updateSkillDescription() {
        // With an empty list selected is not used; both rows are cleared.
        if (cellHits.length > 0) {
            loadSkillIcon((short[]) items.elementAt(cellHits[selected]));
        } else {
            glyphRows[0] = null;
            glyphRows[1] = null;
        }
    }

    /**
     * Build the description lines of an inventory entry. Looks up the category (0 = consumable item, 1 = equipment) and describes it from the item or equipment table.
     */
    static String[] describeItem(short[] entry) {
        // Only categories 0 and 1 are described; any other returns null, so callers must allow a
        // null description.
        byte type = GameView.kindOf(entry[1]);
        short index = GameView.indexOf(entry[1]);
        switch (type) {
        case 0:
            return buildItemLines(GameView.items[index]);
        case 1:
            return describeEquip(GameView.equipments[index]);
        default:
            return null;
        }
    }

    /**
     * Format the item description: a name line, then the wrapped text of scope prefix + effect label + effect value.
     */
    private static String[] buildItemLines(StatusEffect item) {
        String effectLine = getItemScope(item) + getEffectLabel(item) + getItemEffect(item);
        String[] lines = MainCanvas.wrapText(effectLine, lineSpacing);
        String[] result = new String[lines.length + 1];
        // #D marks the name line; the effect text follows on wrapped lines.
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
        // The 全体 prefix applies only to the restoring types 0 to 2.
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
            // Types 0 and 1 join a percent part and a flat part, each shown only when positive,
            // with "+" only when both exist. Example: value 20, secondary 50 gives "20%+50的生命";
            // value 0, secondary 50 gives "50的生命".
            return (value > 0 ? value + "%" + (secondary > 0 ? "+" : "") : "")
                + (secondary > 0 ? "" + secondary : "")
                + "的"
                + (item.duration == 0 ? "生命" : "法力");
        case 2:
            return value + "%的生命和" + secondary + "的法力";
        case 4:
            return value + "%的生命";
        case 5:
            // For type 5 the damage field selects the stat name and range is the amount.
            return "" + secondary + "点" + getStatName(value);
        case 10:
            return GameView.skills[extra].cost;
        case 11:
            return GameView.skills[extra].cost;
        default:
            return "";
        }
    }

    /**
     * Return stat name for value index 0=生命上限, 1=法力上限, 2=攻击, 3=防御.
     */
    private static String getStatName(int stat) {
        String[] names = new String[]{"生命上限", "法力上限", "攻击", "防御"};
        // Out-of-range stat indices give an empty name instead of throwing.
        if (stat >= 0 && stat < names.length) {
            return names[stat];
        }

        return "";
    }

    /**
     * Return the mark character put before an equipment's name line.
     */
    static char getMarkChar(Sprite equip) {
        int bookmark = 'D';
        // These four fixed table entries get mark F regardless of their names.
        if (equip == GameView.equipments[0] || equip == GameView.equipments[41]
            || equip == GameView.equipments[62]
            || equip == GameView.equipments[83]) {
            bookmark = 'F';
        } else if (equip.name.endsWith("+1")) {
            bookmark = 'H';
        } else if (equip.name.endsWith("+2")) {
            bookmark = 'I';
        } else if (equip.name.endsWith("+3")) {
            bookmark = 'J';
        }

        return (char) bookmark;
    }

    /**
     * Build the description text lines for an equipment item: marked name, required level, attack and defence bonuses and extra effects. Bonuses show raised by 10% when the hero's set is complete and an equipment slot is selected.
     */
    static String[] describeEquip(Sprite equip) {
        Vector lines = new Vector();
        lines.addElement("#" + getMarkChar(equip) + equip.name);
        lines.addElement("等级：" + equip.state);
        // The raised values appear only when viewing an equipped slot with the set complete.
        boolean hl = GameView.actors[0].setBonus && selected < 0;
        if (equip.posX != 0) {
            // Integer math rounds down: 25 * 11 / 10 = 27.
            lines.addElement(hl ? "#B攻击+" + equip.posX * 11 / 10 : "攻击+" + equip.posX);
        }

        if (equip.posY != 0) {
            lines.addElement(hl ? "#B防御+" + equip.posY * 11 / 10 : "防御+" + equip.posY);
        }

        if (equip.effects != null) {
            for (int idx = 0; idx < equip.effects.length; idx++) {
                lines.addElement(describeEffect(equip.effects[idx]));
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
        // Unknown effect types produce an empty line rather than throwing.
        if (effect[0] >= 0 && effect[0] < effectNames.length) {
            // Effect type 3 shows only its name, with no numbers.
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
    static void loadSkillIcon(short[] entry) {
        short skillId = entry[1];
        splitMarkedText(EventList.table[skillId][1], glyphRows);
    }

    /**
     * Build the description of the selected active (tab 0) or passive (tab 1) skill, filling in the \per, \num and \mp placeholders.
     */
    static void updateTooltip() {
        switch (currentTab2) {
        case 0: {
            short[] entry = GameView.actors[0].skillTable[selected];
            String text = new String(GameView.skills[entry[0]].text);
            int value = 0;
            int val = text.indexOf("\\per");
            // The check is > 0, so a placeholder at the very start of the text is left unreplaced.
            if (val > 0) {
                // entry[1] is the skill's level and indexes the per-level value arrays.
                value = GameView.skills[entry[0]].percents[entry[1]];
                text = text.substring(0, val) + value + "%"
                    + text.substring(val + 4);
            }

            val = text.indexOf("\\num");
            if (val > 0) {
                value = GameView.skills[entry[0]].numbers[entry[1]];
                text = text.substring(0, val) + value + text.substring(val + 4);
            }

            val = text.indexOf("\\mp");
            if (val > 0) {
                value = GameView.skills[entry[0]].mpValues[entry[1]];
                // 3 is the length of "\mp".
                text = text.substring(0, val) + value + text.substring(val + 3);
            }

            description = MainCanvas.wrapText(text, 4);
            break;
        }
        case 1: {
            short[] entry = GameView.actors[0].passiveTable[selected];
            // Passive value grows linearly with level: column 2 is the base and column 3 the step
            // per level. Example: base 5, step 2, level 3 gives 11.
            int value = PakLoader.passiveSkillData[entry[0]][2]
                + PakLoader.passiveSkillData[entry[0]][3] * entry[1];
            String text = new String(PakLoader.passiveSkillLabels[entry[0]]);
            int val = text.indexOf("\\per");
            if (val > 0) {
                text = text.substring(0, val) + value + "%"
                    + text.substring(val + 4);
            }

            val = text.indexOf("\\num");
            if (val > 0) {
                // When the text has both placeholders, both receive the same value.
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
        // Existing lines in the vector are kept, so the result holds them before the new wrapped
        // lines.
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
        final int x = offsetX + MapView.viewX, y = offsetY + MapView.viewY;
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
        // columnX is used as the equipment slot index; an empty slot clears the description.
        short[] entry = GameView.actors[0].equipSlots[columnX];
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
        drawMenuFrame(x, y, 10000);
        // The x coordinate is 53 without the frame's x offset, unlike drawPanel's title.
        drawButtonLabel(3, 53, y);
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
}
