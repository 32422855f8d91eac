import java.util.Vector;

public class GameScreen {

    static final int SIGNATURE = 12309122;

    static final int PANEL_WIDTH = 170;

    public static int offsetX = 32;

    public static int offsetY = 58;

    static boolean animReverse;

    static int pageIndex;

    static byte[] modules;

    static int cursorPos;

    static byte currentTab;

    static boolean detailOpen;

    static byte[] categoryCounts;

    static short[][][] gridCells;

    static boolean hasBackup;

    static int difficultyId;

    static boolean flagHover;

    static byte cursorMode;

    static byte cellOffsetX;

    static byte cellOffsetY;

    static Vector items;

    static short[] cellHits;

    static int scrollTop;

    static int selected;

    static int selectedColor;

    static int borderColorLight;

    static int borderColorDark;

    static int expCurrent;

    static int noneSelection;

    static byte cellWidth;

    static byte cellHeight;

    static byte hintGap;

    static byte hintPad;

    static int cursorCell;

    static byte[][] mapGrid;

    static byte cursorRow;

    static byte cursorCol;

    static int cursorX;

    static int cursorY;

    static void drawItemList() {
        int viewX = Viewport.viewX + offsetX;
        int viewY = Viewport.viewY + offsetY;
        drawFrame(viewX, viewY, 10000);
        drawButtonLabel(3, viewX + 53, viewY);
        Painter.roundRect(viewX + 21, viewY + 41, 134, 87, 4, 4, true, (byte) 0, borderColorLight, 10000);
        Painter.roundRect(viewX + 21, viewY + 41, 134, 87, 4, 4, false, (byte) 0, borderColorDark, 10000);
        if (pageIndex == 0) {
            Painter.roundRect(viewX + 29, viewY + 24, 58, 17, 4, 4, true, (byte) 0, borderColorLight, 10000);
            Painter.roundRect(viewX + 29, viewY + 24, 58, 17, 4, 4, false, (byte) 0, borderColorDark, 10000);
            Painter.drawCell(11, 22, viewX + 33, viewY + 27, 1, 2, 0, 0, (byte) 0, (byte) 0, 10000);
            Painter.drawCell(11, 23, viewX + 93, viewY + 27, 1, 2, 0, 1, (byte) 0, (byte) 0, 10000);
            Painter.rect(viewX + 30, viewY + 41, 57, 1, true, (byte) 0, borderColorLight, 10000);
        } else {
            Painter.roundRect(viewX + 88, viewY + 24, 58, 17, 4, 4, true, (byte) 0, borderColorLight, 10000);
            Painter.roundRect(viewX + 88, viewY + 24, 58, 17, 4, 4, false, (byte) 0, borderColorDark, 10000);
            Painter.drawCell(11, 23, viewX + 33, viewY + 27, 1, 2, 0, 0, (byte) 0, (byte) 0, 10000);
            Painter.drawCell(11, 22, viewX + 93, viewY + 27, 1, 2, 0, 1, (byte) 0, (byte) 0, 10000);
            Painter.rect(viewX + 89, viewY + 41, 57, 1, true, (byte) 0, borderColorLight, 10000);
        }
        int n = cellHits.length;
        int[] fontColors = {selectedColor, selectedColor, 6945021, 6945021};
        for (int i2 = 0; i2 < 4; i2++) {
            int cellIndex = i2 + scrollTop;
            // Highlights the row only when it is the selected one and holds an item. Empty rows
            // past the end of the list are left plain.
            if ((i2 + scrollTop != selected ? (byte) 0 : 1) != 0 && cellIndex < n) {
                Painter.rect(viewX + 22, viewY + 43 + (i2 * 21), 133, 21, true, (byte) 0, 5847588, 10000);
                drawWaveOffset(viewX + 136, viewY + 35 + (i2 * 21), 10001);
            }
            if (cellIndex < n) {
                // cellHits holds indices into items, and each element of items is a short[] whose
                // [1] is the item id into EventList tables. type indexes fontColors, so it must be
                // 0-3.
                short[] cell = (short[]) items.elementAt(cellHits[cellIndex]);
                byte type = EventList.itemTypes[cell[1]];
                Painter.drawString(EventList.itemNames[cell[1]][0], viewX + 24, viewY + 53 + (i2 * 21), (byte) 1, fontColors[type], 10000);
                if (type == 3) {
                    Painter.drawSprite(11, 10, viewX + 112, viewY + 40 + (i2 * 21), (byte) 0, (byte) 0, 10000);
                }
            }
        }
        drawVerticalScrollBar(viewX + 151, viewY + 46, 79, 4, n, selected, 10000);
        drawHorizontalTiles(viewX + 23, viewY + 131, 15);
        drawCharTextBox(viewX + 21, viewY + 135, 134, 55);
        drawTopBar(viewX, viewY, 10000);
        drawScrollArrows(true, true);
    }

    static void handleItemListKey(int key) {
        int n2 = cellHits.length;
        switch (key) {
            case -7:
                MainCanvas.setState((byte) 3);
                break;
            case -4:
                if (pageIndex < 1) {
                    pageIndex++;
                }
                // The list is rebuilt even when the page did not change at an end, so pressing
                // left on page 0 still refreshes.
                rebuildList(EventList.itemPool, EventList.filterFor(pageIndex), true);
                updateSkillDescription();
                break;
            case -3:
                if (pageIndex > 0) {
                    pageIndex--;
                }
                rebuildList(EventList.itemPool, EventList.filterFor(pageIndex), true);
                updateSkillDescription();
                break;
            case -2:
                if (selected < n2 - 1) {
                    selected++;
                }
                // Keeps the 4-row window over the selection. For example, with selected 5 and
                // scrollTop 1, scrollTop becomes 2 so rows 2-5 show.
                if (selected >= scrollTop + 4) {
                    scrollTop = (selected - 4) + 1;
                }
                updateSkillDescription();
                break;
            case -1:
                if (selected > 0) {
                    selected--;
                }
                if (selected < scrollTop) {
                    scrollTop = selected;
                }
                updateSkillDescription();
                break;
            default:
                break;
        }
    }

    static void drawSaveSlots() {
        int viewX = Viewport.viewX + offsetX;
        int viewY = Viewport.viewY + offsetY;
        drawFrame(viewX, viewY, 10000);
        drawButtonLabel(6, viewX + 53, viewY);
        for (int i = 0; i < modules.length; i++) {
            if (i == cursorPos) {
                Painter.drawSprite(11, 39, viewX + 88 + 8, viewY + 45 + (i * 25), (byte) 4, (byte) 0, 10000);
                Painter.drawCell(11, 45, viewX + 88, viewY + 47 + (i * 25), 1, 6, 0, modules[i], (byte) 4, (byte) 0, 10000);
                drawWaveOffset(viewX + 120, viewY + 31 + (i * 25), 10000);
            } else {
                Painter.drawSprite(11, 8, viewX + 88, viewY + 50 + (i * 25), (byte) 6, (byte) 0, 10000);
                Painter.drawSprite(11, 8, viewX + 88, viewY + 50 + (i * 25), (byte) 0, (byte) 1, 10000);
                Painter.drawCell(11, 44, viewX + 88, viewY + 47 + (i * 25), 1, 6, 0, modules[i], (byte) 4, (byte) 0, 10000);
            }
        }
        drawTopBar(viewX, viewY, 10000);
        drawScrollArrows(true, true);
    }

    static void handleSaveSlotKey(int key) {
        int i = modules.length;
        switch (key) {
            case -7:
                MainCanvas.setState((byte) 3);
                break;
            case -6:
            case -5:
                switch (cursorPos) {
                    case 0:
                        // Saving is refused unless noneSelection is -1 and hasBackup is set;
                        // otherwise a message is shown instead of changing state.
                        if (noneSelection == -1 && hasBackup) {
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
                // Wraps in both directions. Adding the length before subtracting keeps the result
                // non-negative, since Java's % keeps the sign of the dividend.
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
        int viewX = Viewport.viewX + offsetX;
        int viewY = Viewport.viewY + offsetY;
        drawFrame(viewX, viewY, 10000);
        drawButtonLabel(4, viewX + 53, viewY);
        Painter.roundRect(viewX + 21, viewY + 25, 134, 132, 4, 4, true, (byte) 0, borderColorLight, 10000);
        Painter.roundRect(viewX + 21, viewY + 25, 134, 132, 4, 4, false, (byte) 0, borderColorDark, 10000);
        drawHorizontalTiles(viewX + 23, viewY + 163, 15);
        drawHorizontalTiles(viewX + 23, viewY + 187, 15);
        Painter.rect(viewX + 28, viewY + 172, 9, 9, true, (byte) 0, 29696, 10000);
        Painter.rect(viewX + 28, viewY + 172, 9, 9, false, (byte) 0, 16702044, 10000);
        Painter.drawCell(11, 14, viewX + 41, viewY + 172, 1, 2, 0, 0, (byte) 0, (byte) 0, 10000);
        Painter.drawCellSpan(11, 15, viewX + 96, viewY + 170, 27, 0, 6, 14, (byte) 0, (byte) 0, 10000);
        Painter.drawCell(11, 14, viewX + 104, viewY + 172, 1, 2, 0, 1, (byte) 0, (byte) 0, 10000);
        // Clip to the map box while the cursor is synced, then restore the full 240x320 view clip.
        Painter.setClip(viewX + 21, viewY + 25, 134, 132, 10000);
        syncCursorFromIndex();
        Painter.setClip(Viewport.viewX, Viewport.viewY, 240, 320, 10000);
        byte index = mapGrid[cursorRow][cursorCol];
        // Values of 100 and up are bend cells, which have no area name. -1 marks an empty cell.
        if (index != -1 && index < 100) {
            Painter.roundRect(viewX + 21, viewY + 25, 134, 20, 4, 4, true, (byte) 0, borderColorDark, 10000);
            Painter.drawString(MapData.areaNames[index], viewX + 88, viewY + 35, (byte) 4, 16244905, 10000);
        }
        drawTopBar(viewX, viewY, 10000);
        drawScrollArrows(false, true);
    }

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
     * Moves the map cursor one step in the key's direction. If it lands on a bend cell (102 to
     * 105), the loop keeps moving in the turned direction. It returns once the cell is below 100
     * or above 105, so a chain of bends is walked in one call. Each step is allowed only when the
     * current cell's exits entry for that direction is non-zero and the neighbour is not -1.
     */
    static void moveOnMap(int key) {
        while (true) {
            switch (key) {
                case -4:
                    if (MapData.exits[mapGrid[cursorRow][cursorCol]][4] != 0 && cursorCol != mapGrid[0].length && mapGrid[cursorRow][cursorCol + 1] != -1) {
                        cursorCell++;
                    }
                    break;
                case -3:
                    if (MapData.exits[mapGrid[cursorRow][cursorCol]][3] != 0 && cursorCol != 0 && mapGrid[cursorRow][cursorCol - 1] != -1) {
                        cursorCell--;
                    }
                    break;
                case -2:
                    if (MapData.exits[mapGrid[cursorRow][cursorCol]][2] != 0 && cursorRow + 1 != mapGrid.length - 1 && mapGrid[cursorRow + 1][cursorCol] != -1) {
                        cursorCell += mapGrid[0].length;
                    }
                    break;
                case -1:
                    if (MapData.exits[mapGrid[cursorRow][cursorCol]][1] != 0 && cursorRow != 0 && mapGrid[cursorRow - 1][cursorCol] != -1) {
                        cursorCell -= mapGrid[0].length;
                    }
                    break;
                default:
                    break;
            }
            // Row and column are always re-derived from cursorCell, the index into the grid as one
            // flat row-major array. For example, with 8 columns, cell 19 is row 2, column 3. Any
            // move that changes cursorCell must keep it inside the grid, or the next lookup goes
            // out of bounds.
            cursorRow = (byte) (cursorCell / mapGrid[0].length);
            cursorCol = (byte) (cursorCell % mapGrid[0].length);
            if (mapGrid[cursorRow][cursorCol] < 100 || mapGrid[cursorRow][cursorCol] > 105) {
                return;
            }
            // Cells 102-105 are bends: the move goes on in the turned direction
            switch (mapGrid[cursorRow][cursorCol]) {
                case 102:
                    // A bend reached while moving down (-2) turns the cursor left (-3); reached
                    // from any other direction it turns up (-1).
                    key = key == -2 ? -3 : -1;
                    continue;
                case 103:
                    key = key == -2 ? -4 : -1;
                    continue;
                case 104:
                    // A bend reached while moving up (-1) turns the cursor left (-3); otherwise it
                    // turns down (-2).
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
     * columns spaced cellWidth + hintGap apart and rows cellHeight + hintPad apart. If no cell
     * matches, nothing changes.
     */
    static void locateCursor() {
        int delta = cellWidth + hintGap;
        int deltaY = cellHeight + hintPad;
        int screenCenterX = Viewport.viewX + (Viewport.screenWidth / 2);
        int screenCenterY = Viewport.viewY + (Viewport.screenHeight / 2);
        for (int i = 0; i < mapGrid.length; i++) {
            for (int j2 = 0; j2 < mapGrid[i].length; j2++) {
                // index() is re-evaluated for every cell, and the first match in row-major order
                // wins.
                if (index(GameView.scriptId) == mapGrid[i][j2]) {
                    cursorCell = (mapGrid[0].length * i) + j2;
                    cursorX = screenCenterX - (j2 * delta);
                    cursorY = screenCenterY - (i * deltaY);
                    return;
                }
            }
        }
    }

    /**
     * Maps a scriptId to the id that marks its cell in mapGrid, so several ids share one map cell.
     * 42-45 and 72-81 map to 40; 1 and 3-6 map to 2; 47 maps to 46; every other id maps to itself.
     */
    static int index(int frameNo) {
        if ((frameNo >= 42 && frameNo <= 45) || (frameNo >= 72 && frameNo <= 81)) {
            return 40;
        }
        switch (frameNo) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
                return 2;
            case 47:
                return 46;
            default:
                return frameNo;
        }
    }

    static void drawCategoryList() {
        int viewX = Viewport.viewX + offsetX;
        int viewY = Viewport.viewY + offsetY;
        drawFrame(viewX, viewY, 10000);
        drawButtonLabel(5, viewX + 53, viewY);
        for (int i = 0; i < categoryCounts.length; i++) {
            boolean isCurrent = i == currentTab;
            Painter.drawCell(11, 7, viewX + 18, viewY + 48 + (i * 21), 1, 2, 0, isCurrent ? 1 : 0, (byte) 0, (byte) 0, 10000);
            if (isCurrent) {
                Painter.drawSprite(11, 38, viewX + 16, viewY + 31 + (21 * i), (byte) 0, (byte) 0, 10000);
            }
            // The claimable marker on tab 4 blinks: shown when globalTick / 2 is even, so it
            // alternates every 2 ticks.
            if (i == 4 && Achievement.anyClaimable && MainCanvas.globalTick / 2 % 2 == 0) {
                Painter.drawCell(11, 56, viewX + 16, viewY + 38 + (21 * i), 2, 1, isCurrent ? 1 : 0, 0, (byte) 0, (byte) 0, 10000);
            } else {
                Painter.drawCell(11, 20, viewX + 19, viewY + 39 + (21 * i), 2, 8, isCurrent ? 1 : 0, categoryCounts[i], (byte) 0, (byte) 0, 10000);
            }
        }
        Painter.drawSprite(11, 47, viewX + 17, viewY + 150, (byte) 0, (byte) 0, 10000);
        Painter.drawNumber(Achievement.totalPoints, 11, 28, viewX + 35, viewY + 174, 10, -1, (byte) 5, 10000);
        drawHorizontalTiles(viewX + 19, viewY + 176, 4);
        Painter.roundRect(viewX + 57, viewY + 31, 102, 100, 4, 4, true, (byte) 0, borderColorLight, 10000);
        Painter.roundRect(viewX + 57, viewY + 31, 102, 100, 4, 4, false, (byte) 0, borderColorDark, 10000);
        int n = Achievement.entries[currentTab].length;
        for (int i2 = 0; i2 < 4; i2++) {
            drawHorizontalTiles(viewX + 61, viewY + 55 + (i2 * 23), 10);
            if (scrollTop + i2 < n) {
                Achievement entry = Achievement.entries[currentTab][scrollTop + i2];
                // On tab 4, an entry that is neither completed nor claimable is greyed out. Tab 4
                // names come from the reward item rather than from the entry.
                boolean locked = currentTab == 4 && !entry.completed && !Achievement.isClaimable(scrollTop + i2);
                String name = currentTab == 4 ? GameView.itemOf(new short[]{0, Achievement.iconIds[scrollTop + i2], 1}).name : entry.name;
                int fontColor = locked ? 11184810 : entry.completed ? 52755 : selectedColor;
                Painter.drawString(name, viewX + 61, viewY + 45 + (i2 * 23), (byte) 1, fontColor, 10000);
                if (entry.completed) {
                    Painter.drawSprite(11, 55, viewX + 132, viewY + 35 + (i2 * 23), (byte) 0, (byte) 0, 10000);
                }
            }
        }
        if (detailOpen) {
            // The pointer sits on the selected row relative to the window, so selected must stay
            // within scrollTop to scrollTop+3.
            drawWaveOffset(viewX + 135, viewY + 28 + ((selected - scrollTop) * 23), 10001);
            Achievement entry2 = Achievement.entries[currentTab][selected];
            if (currentTab < 4) {
                Painter.drawString(new StringBuffer().append(new StringBuffer().append(entry2.points).append("").toString()).append("点").toString(), viewX + 60, viewY + 133 + (MainCanvas.fontHeight * 2), (byte) 0, 5640706, 10000);
            }
            // A backslash in a description splits it across two lines. Only the first one counts.
            int separator = entry2.description.indexOf("\\");
            Painter.drawString(separator != -1 ? entry2.description.substring(0, separator) : entry2.description, viewX + 60, viewY + 133, (byte) 0, 5640706, 10000);
            if (separator != -1) {
                Painter.drawString(entry2.description.substring(separator + 1), viewX + 60, viewY + 133 + MainCanvas.fontHeight, (byte) 0, 5640706, 10000);
            }
        } else {
            drawWaveOffset(viewX + 49, viewY + 33 + (21 * currentTab), 10001);
        }
        drawVerticalScrollBar(viewX + 156, viewY + 34, 95, 4, n, selected, 10000);
        drawTopBar(viewX, viewY, 10000);
        drawScrollArrows(true, true);
    }

    static void handlePageKey(int key) {
        if (detailOpen) {
            int i = Achievement.entries[currentTab].length;
            switch (key) {
                case -7:
                    detailOpen = false;
                    break;
                case -6:
                case -5:
                    // Claiming marks the entry completed before the item is added and claimable
                    // flags are refreshed, so the same reward cannot be taken twice.
                    if (currentTab == 4 && Achievement.isClaimable(selected)) {
                        Achievement.entries[4][selected].completed = true;
                        GameView.addStack(new short[]{0, Achievement.iconIds[selected], 1}, true);
                        Achievement.refreshClaimable();
                    }
                    break;
                case -2:
                    selected = Math.min(selected + 1, i - 1);
                    // Keeps the selection on the last of the 4 visible rows when scrolling down.
                    // For example, selected 6 makes scrollTop at least 3.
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
            int n = categoryCounts.length;
            switch (key) {
                case -7:
                    MainCanvas.setState((byte) 3);
                    break;
                case -6:
                case -5:
                    detailOpen = true;
                    break;
                case -2:
                    // Changing tab wraps around and resets the selection and scroll, since the new
                    // tab's list may be shorter.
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
}
