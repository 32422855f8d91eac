public class GameScreen {
    static byte currentTab2; //主页0是技能1是被动
    static byte detailMode;
    static byte charWidth;
    static byte startLevel;
    static int lastRow;
    static int pageSize;
    static int scrollTop;
    static int selected;
    static int selectedColor;
    static int borderColorLight;
    static int borderColorDark;
    static String[] description;
    static byte confirmChoice;

    /**
     * Draws the list screen for actor 0. Each row is an entry of {id, level index, owned flag}.
     * Five rows are shown from scrollTop, so the table needs at least scrollTop + 5 rows.
     */
    static void render() {
        int x = Viewport.viewX + offsetX;
        int y = Viewport.viewY + offsetY;
        drawFrame(x, y, 10000);
        drawButtonLabel(2, x + 53, y);
        Renderer.drawRoundRect(x + 21, y + 28, 38, 11, 4, 4, true, (byte) 0, borderColorDark, 10000);
        Renderer.drawRoundRect(x + 21 + currentTab2 * 7, y + 26, 30, 12, 4, 4, true, (byte) 0, borderColorLight, 10000);
        Renderer.drawRoundRect(x + 21 + currentTab2 * 7, y + 26, 30, 12, 4, 4, false, (byte) 0, borderColorDark, 10000);
        Renderer.drawRoundRect(x + 18, y + 38, 43, 147, 4, 4, true, (byte) 0, borderColorLight, 10000);
        Renderer.drawRoundRect(x + 18, y + 38, 43, 147, 4, 4, false, (byte) 0, borderColorDark, 10000);
        Renderer.drawRect(x + 22 + currentTab2 * 7, y + 38, 29, 1, true, (byte) 0, borderColorLight, 10000);
        Renderer.drawImageFrame(11, 48, x + 24 + currentTab2 * 10, y + 28, 1, 2, 0, currentTab2, (byte) 0, (byte) 0, 10000);
        // Flips between -1 and 1 every 2 ticks to make the tab arrow bob.
        int bobOffset = (Engine.globalTick / 2 % 2 == 0 ? -1 : 1);
        Renderer.drawImageFrame(11, 35, x + (currentTab2 == 0 ? 48 : 23) + bobOffset, y + 28, 2, 1, Engine.globalTick / 2 % 2, 0, (byte) 0, (currentTab2 == 0 ? (byte) 0 : (byte) 1), 10000);
        Fighter fighter = GameData.actors[0];
        // The skill tab leaves out the last skillTable row. The passive tab counts every row.
        int count = (currentTab2 == 0 ? fighter.skillTable.length - 1 : fighter.passiveTable.length);

        for (int row = 0; row < 5; row++) {
            // Icon 23 is drawn for rows that are not owned.
            short icon = 23;
            if (currentTab2 == 0) {
                if (fighter.skillTable[scrollTop + row][2] > 0) {
                    icon = GameData.skills[fighter.skillTable[scrollTop + row][0]].iconId;
                }
            } else {
                if (fighter.passiveTable[scrollTop + row][2] > 0) {
                    icon = PassiveSkills.passiveSkillData[fighter.passiveTable[scrollTop + row][0]][0];
                }
            }
            drawNumberIcon(0, x + 23, y + 41 + row * 29, icon, 10000);
        }
        if (currentTab2 == 0) {
            // These are the cell ids drawn as the marker for slots 0, 1 and 2.
            byte[] slotIds = new byte[]{7, 9, 0};
            for (int row = 0; row < 3; row++) {
                // A slot holds a skill-table row index, or -1 when empty. Its marker is drawn only
                // when that row lies inside the visible window.
                if (fighter.slots[row] != -1 && fighter.slots[row] >= scrollTop && fighter.slots[row] < scrollTop + 5) {
                    Renderer.drawImageCell(slotIds[row], 11, 73, x + 40, y + 58 + (fighter.slots[row] - scrollTop) * 29, 10, 0, (byte) 0, 10000);
                }
            }
        }
        drawVerticalScrollBar(x + 57, y + 44, 136, 5, count, selected, 10000);
        drawWaveOffset(x + 44, y + 38 + (selected - scrollTop) * 29, 10000);
        drawVerticalTiles(x + 66, y + 28, 18);
        Renderer.drawRoundRect(x + 72, y + 38, 86, 136, 4, 4, true, (byte) 0, borderColorLight, 10000);
        Renderer.drawRoundRect(x + 72, y + 38, 86, 136, 4, 4, false, (byte) 0, borderColorDark, 10000);
        int level = 0;
        short[] entry;
        if (currentTab2 == 0) {
            entry = GameData.actors[0].skillTable[selected];
        } else {
            entry = GameData.actors[0].passiveTable[selected];
        }
        if (entry[2] != 0) {
            // entry[1] is 0-based, so level runs from 1 to 3 for owned entries and stays 0 when
            // unowned. Nothing is drawn in the panel at level 0.
            level = entry[1] + 1;
        }

        if (level > 0) {
            Renderer.drawRoundRect(x + 80, y + 167, 70, 14, 6, 6, true, (byte) 0, borderColorLight, 10000);
            Renderer.drawRoundRect(x + 80, y + 167, 70, 14, 6, 6, false, (byte) 0, borderColorDark, 10000);
            Renderer.drawImage(11, 71, x + 115, y + 174, (byte) 4, (byte) 0,10000);
            if (detailMode == 0) {
                Renderer.drawOutlinedText(itemNames[currentTab2][selected], x + 74, y + 50, (byte) 1, 0, 16711680,10000);
                for (int bar = 0; bar < 3; bar++) {
                    // Fills one bar per level, so level 2 lights bars 0 and 1.
                    Renderer.drawImageFrame(11, 72, x + 80 + bar * 25, y + 61, 2, 1, level > bar ? 0 : 1, 0, (byte) 0, (byte) 0,10000);
                }
                Renderer.drawText("\u6280\u80fd\uff1a", x + 74, y + 90, (byte) 1, 16777215,10000);
                if (currentTab2 == 0) {
                    Renderer.drawText(GameData.skills[entry[0]].name, x + 74, y + 110, (byte) 1, 60672,10000);
                    Renderer.drawText("\u6d88\u8017\uff1a", x + 74, y + 130, (byte) 1, 16777215,10000);
                    // Skill id 6 shows its cost with a % suffix.
                    Renderer.drawText(new StringBuffer().append(GameData.skills[entry[0]].mpCosts[entry[1]]).append(entry[0] == 6 ? "%" : "").toString(), x + 74 + Engine.fontWidth * 3, y + 130, (byte) 1, 60672,10000);
                    // Only skill ids below 6 show the power line.
                    if (entry[0] < 6) {
                        Renderer.drawText("\u5a01\u529b\uff1a", x + 74, y + 150, (byte) 1, 16777215,10000);
                        short cost;
                        // A skill with at least 3 percent values shows the percent figure for its
                        // level. Otherwise it shows the flat figure. Either array must hold an
                        // entry for every level up to 3.
                        if (GameData.skills[entry[0]].percentValues.length >= 3) {
                            cost = GameData.skills[entry[0]].percentValues[level - 1];
                        } else {
                            cost = GameData.skills[entry[0]].flatValues[level - 1];
                        }
                        Renderer.drawText(new StringBuffer().append(cost).append("").toString(), x + 74 + Engine.fontWidth * 3, y + 150, (byte) 1, 60672,10000);
                    }
                } else {
                    Renderer.drawText(PassiveSkills.passiveSkillNames[entry[0]], x + 74, y + 110, (byte) 1, 60672,10000);
                    Renderer.drawText("\u6548\u679c\uff1a", x + 74, y + 130, (byte) 1, 16777215,10000);
                    String[] effectNames = new String[]{"\u751f\u547d", "\u6cd5\u529b", "\u653b\u51fb", "\u9632\u5fa1", "\u66b4\u51fb", "\u95ea\u907f", "\u5438\u8840", "\u707c\u70e7", "\u9ebb\u75f9", "\u56de\u84dd", "\u6012\u6c14", "\u8fd0\u6c14\u63d0\u5347", "\u5fc5\u6740"};
                    // Value is base plus step per level above 1. For example, base 5, step 2 and
                    // level 3 give 5 + 2*2 = 9.
                    int value = PassiveSkills.passiveSkillData[entry[0]][2] + PassiveSkills.passiveSkillData[entry[0]][3] * (level - 1);
                    // Effect type 11 is shown by name only, without a number.
                    if (PassiveSkills.passiveSkillData[entry[0]][1] == 11) {
                        Renderer.drawText(effectNames[PassiveSkills.passiveSkillData[entry[0]][1]], x + 74, y + 150, (byte) 1, 60672,10000);
                    } else {
                        Renderer.drawText(new StringBuffer().append(effectNames[PassiveSkills.passiveSkillData[entry[0]][1]]).append("+").append(value).toString(), x + 74, y + 150, (byte) 1, 60672,10000);
                    }
                }
            } else if (description != null) {
                drawScrollingMenu(description, x + 72 + 1, y + 38 + 1, 84, 126, selectedColor,10000);
            }
        }
        drawTopBar(x, y,10000);
        drawScrollArrows(true, true);
        if (gold) {
            drawMessageBox("\u6309\u952e\u8bbe\u7f6e", new String[]{"7\u53f7\u952e", "9\u53f7\u952e", "0\u53f7\u952e"},10000);
        }
    }

    /**
     * Handles keys for the list screen. While gold is set, keys drive the key-binding box: -5 or
     * -6 binds, -7 closes, and -1 or -2 cycles confirmChoice through 0..2. Otherwise they move the
     * list, switch tabs or open that box.
     */
    static void onKeyPressed(int key) {
        int count = (currentTab2 == 0 ? GameData.actors[0].skillTable.length - 1 : GameData.actors[0].passiveTable.length);
        if (gold) {
            switch (key) {
                case -6:
                case -5: {
                    // Binds the selected skill-table row to the chosen slot (0..2, matching the
                    // three labels drawn in render).
                    GameData.actors[0].setSlot(confirmChoice, selected);
                    GameData.actors[0].statusEffects[0][0] = 0;
                    GameData.actors[0].statusEffects[1][0] = 0;
                    gold = false;
                    break;
                }
                case -7: {
                    gold = false;
                    break;
                }
                case -1: {
                    // Adding 2 mod 3 steps back one with wrap-around, so 0 becomes 2, and 2
                    // becomes 1.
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
                    // When the skill is not owned, case 0 falls through to default, which just
                    // breaks, so nothing opens. Unowned skills and the passive tab never open the
                    // binding box.
                    switch (currentTab2) {
                        case 0: {
                            if (GameData.actors[0].skillTable[selected][2] > 0) {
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
                    Engine.setState((byte) 3);
                    break;
                }
                case -3: {
                    if (currentTab2 == 1) {
                        currentTab2 = 0;
                        selected = 0;
                        scrollTop = 0;
                        refreshDescription();
                    }
                    break;
                }
                case -4: {
                    if (currentTab2 == 0) {
                        currentTab2 = 1;
                        selected = 0;
                        scrollTop = 0;
                        refreshDescription();
                    }
                    break;
                }
                case -1: {
                    selected = Math.max(0, selected - 1);
                    // Pulls the window up so the selection never sits above scrollTop.
                    scrollTop = Math.min(selected, scrollTop);
                    refreshDescription();
                    break;
                }
                case -2: {
                    // count - 1 is the last selectable row. If count is 0, selected becomes -1.
                    selected = Math.min(count - 1, selected + 1);
                    // Keeps the selection inside the 5-row window. For example, selecting row 7
                    // forces scrollTop to be at least 3.
                    scrollTop = Math.max(selected - 4, scrollTop);
                    refreshDescription();
                    break;
                }
                case 48: {
                    short[] entry;
                    if (currentTab2 == 0) {
                        entry = GameData.actors[0].skillTable[selected];
                    } else {
                        entry = GameData.actors[0].passiveTable[selected];
                    }
                    if (entry[2] != 0) {
                        // The detail view only toggles for owned entries (entry[2] != 0), because
                        // render draws nothing in the panel for unowned ones.
                        detailMode = (byte) (detailMode == 0 ? 1 : 0);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Draws the shop grid: 8 cells in 4 columns by 2 rows, starting at scrollTop. charWidth holds
     * the state: 0 picks a tab, 1 moves in the grid, 2 shows the description dialog, and 3 asks
     * for purchase confirmation.
     */
    static void renderDetail() {
        int x = Viewport.viewX + offsetX;
        int y = Viewport.viewY + offsetY;
        drawFrame(x, y,10000);
        drawHintIcon(0, x + 42, y - 1);
        Renderer.drawRoundRect(x + 23, y + 28, 45, 15, 4, 4, true, (byte) 0, borderColorDark,10000);
        Renderer.drawRoundRect(x + 23 + currentTab2 * 14, y + 26, 30, 16, 4, 4, true, (byte) 0, borderColorLight,10000);
        Renderer.drawRoundRect(x + 23 + currentTab2 * 14, y + 26, 30, 16, 4, 4, false, (byte) 0, borderColorDark,10000);
        Renderer.drawRoundRect(x + 19, y + 41, 138, 65, 4, 4, true, (byte) 0, borderColorLight,10000);
        Renderer.drawRoundRect(x + 19, y + 41, 138, 65, 4, 4, false, (byte) 0, borderColorDark,10000);
        Renderer.drawRect(x + 24 + currentTab2 * 14, y + 41, 29, 1, true, (byte) 0, borderColorLight,10000);
        Renderer.drawImageFrame(11, 48, x + 26 + currentTab2 * 17, y + 29, 1, 2, 0, currentTab2, (byte) 0, (byte) 0,10000);
        if (charWidth == 0) {
            Renderer.drawImageFrame(11, 35, x + (currentTab2 == 0 ? 50 : 32), y + 29, 2, 1, Engine.globalTick / 2 % 2, 0, (byte) 0, (currentTab2 == 0 ? (byte) 0 : (byte) 1),10000);
        }
        int count = (currentTab2 == 0 ? GameData.actors[0].skillTable.length - 1 : GameData.actors[0].passiveTable.length);

        for (int slot = 0; slot < 8; slot++) {
            int index = scrollTop + slot;
            Renderer.drawRect(x + 27 + slot % 4 * 31, y + 49 + slot / 4 * 29, 22, 22, true, (byte) 0, 5847588,10000);
            // Cells past count are drawn empty. On the skill tab this hides the last table row.
            if (index < count) {
                int iconOffset = 23;
                short skillId;
                if (currentTab2 == 0) {
                    skillId = GameData.skills[GameData.actors[0].skillTable[index][0]].iconId;
                } else {
                    skillId = PassiveSkills.passiveSkillData[GameData.actors[0].passiveTable[index][0]][0];
                }
                drawNumberIcon(0, x + 25 + slot % 4 * 31, y + 47 + slot / 4 * 29, skillId,10000);
            }
        }
        // Row count for the scrollbar rounds up. For example, count 10 gives (10 + 3) / 4 = 3
        // rows.
        drawVerticalScrollBar(x + 151, y + 45, 58, 2, (count + 3) / 4, selected / 4,10000);
        drawHorizontalTiles(x + 21, y + 110, 15);
        Renderer.drawRoundRect(x + 21, y + 115, 134, 62, 4, 4, true, (byte) 0, borderColorLight,10000);
        Renderer.drawRoundRect(x + 21, y + 115, 134, 62, 4, 4, false, (byte) 0, borderColorDark,10000);
        if (charWidth != 0) {
            drawWaveOffset(x + 44 + 31 * (selected % 4), y + 38 + (selected - scrollTop) / 4 * 29,10000);
            // selected can point past count after moving down (see onKeyState), so info is shown
            // only for real cells.
            if (selected < count) {
                drawItemInfo(x + 25, y + 117);
            }
        }
        if (charWidth == 2) {
            showDialog(10002);
        }
        if (charWidth == 3) {
            short[] entry;
            if (currentTab2 == 0) {
                entry = GameData.actors[0].skillTable[selected];
            } else {
                entry = GameData.actors[0].passiveTable[selected];
            }
            // Unowned entries are offered for purchase and owned ones for upgrade.
            String action = (entry[2] == 0 ? "\u8d2d\u4e70" : "\u5347\u7ea7");
            drawMessageBox(new StringBuffer().append("\u662f\u5426").append(action).append("\uff1f").toString(), new String[]{"\u662f", "\u5426"},10002);
        }
        Renderer.drawOutlinedText("\u63090\u952e\u67e5\u770b\u8be6\u7ec6", x + 88, y + 204 - 5, (byte) 5, 16709513, 7028521,10000);
        drawHelpLabelAt(x + 75, y + 40);
        drawTopBar(x, y,10000);
        drawScrollArrows(true, true);
    }

    /**
     * Handles keys for the shop grid; the keys mean different things in each charWidth state.
     */
    static void onKeyState(int key) {
        int count = (currentTab2 == 0 ? GameData.actors[0].skillTable.length - 1 : GameData.actors[0].passiveTable.length);
        switch (charWidth) {
            case 0: {
                switch (key) {
                    case -5:
                    case -6: {
                        charWidth = 1;
                        break;
                    }
                    case -7: {
                        Engine.setState((byte) 7);
                        Engine.stateTicks = 2;
                        break;
                    }
                    case -3: {
                        currentTab2 = 0;
                        scrollTop = 0;
                        selected = 0;
                        break;
                    }
                    case -4: {
                        currentTab2 = 1;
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
                        charWidth = 0;
                        break;
                    }
                    case 48: {
                        // The description is built only for real cells.
                        if (selected >= count) {
                            break;
                        }
                        prepareText();
                        charWidth = 2;
                        break;
                    }
                    case -5:
                    case -6: {
                        if (selected >= count) {
                            break;
                        }
                        Fighter fighter = GameData.actors[0];
                        short[] entry;
                        if (currentTab2 == 0) {
                            entry = fighter.skillTable[selected];
                        } else {
                            entry = fighter.passiveTable[selected];
                        }
                        // Level index 2 is the top level, so maxed entries open no confirmation.
                        if (entry[1] < 2) {
                            charWidth = 3;
                        }
                        break;
                    }
                    case -3: {
                        // Moves one column left within the same row of 4, wrapping around. Since
                        // selected/4*4 is a multiple of 4, (selected + 3) % 4 equals (col + 3) %
                        // 4. For example, 4 becomes 7 and 6 becomes 5.
                        selected = selected / 4 * 4 + (selected + 3) % 4;
                        break;
                    }
                    case -4: {
                        // Moves one column right, wrapping within the row. For example, 7 becomes
                        // 4.
                        selected = selected / 4 * 4 + (selected + 1) % 4;
                        break;
                    }
                    case -1: {
                        if (selected > 3) {
                            selected -= 4;
                        }
                        if (selected < scrollTop) {
                            // Snaps scrollTop to the start of the selected row.
                            scrollTop = selected / 4 * 4;
                        }
                        break;
                    }
                    case -2: {
                        // This can step onto a cell at or past count. For example, with count 10
                        // the limit is 8, so 7 becomes 11. That is why the other handlers check
                        // selected < count.
                        if (selected < Math.max((count - 1) / 4 * 4, 4)) {
                            selected += 4;
                        }
                        if (selected >= scrollTop + 4) {
                            // Keeps the selected row as the lower of the two visible rows. For
                            // example, selected 9 gives scrollTop 4.
                            scrollTop = (selected - 4) / 4 * 4;
                        }
                        break;
                    }
                }
                break;
            }
            // Any key closes the description dialog.
            case 2: {
                charWidth = 1;
                break;
            }
            case 3: {
                switch (key) {
                    case -7: {
                        charWidth = 1;
                        break;
                    }
                    case -5:
                    case -6: {
                        Fighter fighter = GameData.actors[0];
                        if (confirmChoice == 0) {
                            short[] entry;
                            if (currentTab2 == 0) {
                                entry = fighter.skillTable[selected];
                            } else {
                                entry = fighter.passiveTable[selected];
                            }
                            // Price column 0 is the purchase price. Column n + 1 is the price to
                            // go from level index n to n + 1.
                            short cost = (entry[2] == 0 ? gridCells[currentTab2][selected][0] : gridCells[currentTab2][selected][entry[1] + 1]);
                            // Gold is taken only after the unlock succeeds. If gold is short, a
                            // message is shown, and a sound plays when option 6 is 1.
                            if (GameData.gold >= cost) {
                                if (entry[2] == 0) {
                                    fighter.markUnlocked(currentTab2, entry[0], entry[1]);
                                } else {
                                    fighter.markUnlocked(currentTab2, entry[0], entry[1] + 1);
                                }
                                GameData.gold -= cost;
                                // exp is kept unchanged across recalc()
                                int exp = fighter.exp;
                                fighter.recalc();
                                fighter.exp = exp;
                            } else {
                                Engine.startText(new String[]{"\u91d1\u94b1\u4e0d\u8db3\uff01"});
                                if (Settings.options[6] == 1) {
                                    Engine.instance.scene.playSound(3);
                                }
                            }
                        }
                        // Every confirm, whether "yes" or "no", resets the choice and returns to
                        // grid mode.
                        confirmChoice = 0;
                        charWidth = 1;
                        break;
                    }
                    case -1:
                    case -2: {
                        // The box has two options, so -1 and -2 both toggle between them.
                        confirmChoice = (byte) (confirmChoice == 0 ? 1 : 0);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Writes the name, level and next price for the selected entry. Names are looked up by entry
     * id, while prices are looked up by grid position.
     */
    static void drawItemInfo(int x, int y) {
        if (currentTab2 == 0) {
            short[] entry = GameData.actors[0].skillTable[selected];
            Renderer.drawOutlinedText(itemNames[0][entry[0]], x, y, (byte) 0, 16777215, 31418,10000);
            if (entry[2] > 0) {
                Renderer.drawText(new StringBuffer().append("\u5f53\u524d\u7b49\u7ea7:").append(entry[1] + 1).toString(), x, y + lineHeight, (byte) 0, 16244905,10000);
                // No upgrade price is shown at the top level.
                if (entry[1] < 2) {
                    Renderer.drawText(new StringBuffer().append("\u5347\u7ea7\u4ef7\u683c:").append(gridCells[0][selected][entry[1] + 1]).toString(), x, y + lineHeight * 2, (byte) 0, 16244905,10000);
                }
            } else {
                Renderer.drawText("\u672a\u62e5\u6709 ", x, y + lineHeight, (byte) 0, 16244905,10000);
                Renderer.drawText(new StringBuffer().append("\u8d2d\u4e70\u4ef7\u683c:").append(gridCells[0][selected][0]).toString(), x, y + lineHeight * 2, (byte) 0, 16244905,10000);
            }
        } else {
            short[] entry = GameData.actors[0].passiveTable[selected];
            Renderer.drawOutlinedText(itemNames[1][entry[0]], x, y, (byte) 0, 16777215, 31418,10000);
            if (entry[2] > 0) {
                Renderer.drawText(new StringBuffer().append("\u5f53\u524d\u7b49\u7ea7:").append(entry[1] + 1).toString(), x, y + lineHeight, (byte) 0, 16244905,10000);
                if (entry[1] < 2) {
                    Renderer.drawText(new StringBuffer().append("\u5347\u7ea7\u4ef7\u683c:").append(gridCells[1][selected][entry[1] + 1]).toString(), x, y + lineHeight * 2, (byte) 0, 16244905,10000);
                }
            } else {
                Renderer.drawText("\u672a\u62e5\u6709 ", x, y + lineHeight, (byte) 0, 16244905,10000);
                if (entry[1] < 2) {
                    Renderer.drawText(new StringBuffer().append("\u8d2d\u4e70\u4ef7\u683c:").append(gridCells[1][selected][0]).toString(), x, y + lineHeight * 2, (byte) 0, 16244905,10000);
                }
            }
        }
    }

    /**
     * Fills itemList with the wrapped description of the selected entry. Only the first \per, \num
     * and \mp in the text is replaced, and a placeholder at index 0 is left as is because of the
     * pos > 0 tests. \per and \num are 4 characters long, and \mp is 3.
     */
    static void prepareText() {
        if (currentTab2 == 0) {
            short[] entry = GameData.actors[0].skillTable[selected];
            String text = GameData.skills[entry[0]].description;
            int zero = 0;
            int pos = text.indexOf("\\per");
            if (pos > 0) {
                // Values are indexed by entry[1], so an unowned skill shows its level-1 figures.
                short value = GameData.skills[entry[0]].percentValues[entry[1]];
                text = new StringBuffer().append(text.substring(0, pos)).append(value).append("%").append(text.substring(pos + 4)).toString();
            }
            int posNum = text.indexOf("\\num");
            if (posNum > 0) {
                short value = GameData.skills[entry[0]].flatValues[entry[1]];
                text = new StringBuffer().append(text.substring(0, posNum)).append(value).append(text.substring(posNum + 4)).toString();
            }
            int posMp = text.indexOf("\\mp");
            if (posMp > 0) {
                short value = GameData.skills[entry[0]].mpCosts[entry[1]];
                text = new StringBuffer().append(text.substring(0, posMp)).append(value).append(text.substring(posMp + 3)).toString();
            }
            // startLevel is passed as the wrap parameter to Engine.wrapText.
            itemList = Engine.wrapText(text, startLevel);
        } else {
            short[] entry = GameData.actors[0].passiveTable[selected];
            String text = new String(PassiveSkills.passiveSkillLabels[entry[0]]);
            int zero = 0;
            int pos = text.indexOf("\\per");
            // Passive text always gets 0 in place of its placeholders.
            if (pos > 0) {
                text = new StringBuffer().append(text.substring(0, pos)).append(zero).append("%").append(text.substring(pos + 4)).toString();
            }
            int posNum = text.indexOf("\\num");
            if (posNum > 0) {
                text = new StringBuffer().append(text.substring(0, posNum)).append(zero).append(text.substring(posNum + 4)).toString();
            }
            itemList = Engine.wrapText(text, startLevel);
        }
    }

    // ---- Shared data ----
    static final int SIGNATURE = 12309122;
    static final byte DEFAULT_LEVEL = 1;
    static final int PANEL_WIDTH = 170;
    public static int offsetX = 32;
    public static int offsetY = 58;
    static int animTick;
    static byte[] buffer;
    static boolean gold;
    static String[][] itemNames;
    static byte lineHeight;
    static short[][][] gridCells;
    static String[] itemList;
    static boolean flagHover;
    static int baseX;
    static int baseY;
    static boolean dirty;
}
