import java.util.Vector;

public class GameScreen {
    static final int SIGNATURE = 0xBBD282;
    static final int rowCount = 5;

    static byte actionState;
    static byte confirmChoice;
    static short[] cellHits;
    static int selectedColor;

    static byte blinkCounter;
    static byte fadeLevel;

    static int borderColorLight;
    static int borderColorDark;

    static String[] aboutLines;

    static byte cellWidth;
    static byte cellHeight;
    static byte hintGap;
    static byte hintPad;
    static byte edgeWidth;
    static byte edgeThickness;

    public static int offsetX = 32;
    public static int offsetY = 58;
    static int baseY;

    static byte[][] mapGrid;
    static byte cursorRow;
    static byte cursorCol;
    static int cursorCell;
    static int cursorX;
    static int cursorY;

    static byte cellOffsetX;

    static boolean dirty;

    static String[] descriptions;

    static void drawSelector() {
        int x = MapView.viewX + 120;
        int y = MapView.viewY + 320;
        Fighter hero = GameView.actors[0];
        for (int i = 0; i < 3; i++) {
            int skillId = hero.slots[i];
            // An empty slot (-1) shows icon 23 instead of looking up a skill.
            int icon = (skillId == -1) ? 23 : (int) GameView.skills[skillId].iconIndex;
            drawNumberIcon(1, x - 35 + 22 * i, y - 26, icon, 10000);

            // fadeLevel picks the slot that blinks. The counter goes down once per frame, and the
            // colour alternates between white and red while it runs.
            if (blinkCounter > 0 && i == fadeLevel) {
                Painter.drawRoundRect(x - 30 + 22 * i, y - 21, 15, 15, 2, 2, false, (byte) 0,
                        (blinkCounter % 2 == 0) ? 0xFFFFFF : 0xFF0000, 10001);
                blinkCounter--;
            }
        }
        Painter.drawImage(11, 74, x, y, (byte) 5, (byte) 0, 10000);
    }

    static void drawHorizontalTiles(int x, int y, int segments) {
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
        byte[] offsets = {0, -1, -2, -1, 0, 1};
        // The 6-step offset table makes the image bob by up to 2 pixels on a 6-tick loop.
        Painter.drawImage(11, 41, x, y + offsets[MainCanvas.globalTick % 6], (byte) 0, (byte) 0, depth);
    }

    public static void drawNumberIcon(int showFrame, int x, int y, int number, int depth) {
        // The icon sheet is 12 columns by 2 rows. Numbers from 0 to 23 are the only ones that stay
        // on the sheet, for example 14 gives column 2, row 1.
        Painter.drawImageCell(11, 58, x + 2, y + 2, 12, 2, number % 12, number / 12, (byte) 0, (byte) 0, depth);
        if (showFrame == 0) {
            Painter.drawImage(11, 54, x, y, (byte) 0, (byte) 0, depth);
        }
    }

    public static void drawGridItem(int x, int y, int index, int depth) {
        // The sheet is 9 by 6, so the valid range is 0 to 53.
        Painter.drawImageCell(11, 9, x, y, 9, 6, index % 9, index / 9, (byte) 0, (byte) 0, depth);
    }

    static void drawMessageBox(String text, String[] options, int depth) {
        // Box width follows the prompt's character count only, so an option longer than the prompt
        // can spill past the box.
        int boxWidth = MainCanvas.CHAR_WIDTH * text.length() + 10;
        int boxHeight = MainCanvas.FONT_HEIGHT * (options.length + 1) + 10;
        // Centered within a 240x320 screen relative to the view origin.
        int left = MapView.viewX + (240 - boxWidth) / 2;
        int top = MapView.viewY + (320 - boxHeight) / 2;

        Painter.drawRoundRect(left, top, boxWidth, boxHeight, 4, 4, true, (byte) 0, borderColorLight, depth);
        Painter.drawRoundRect(left, top, boxWidth, boxHeight, 4, 4, false, (byte) 0, borderColorDark, depth);
        Painter.drawString(text, left + 5, top + 5, (byte) 0, 0xF7E0A9, depth);

        for (int i = 0; i < options.length; i++) {
            // confirmChoice marks the highlighted option. A value outside the range highlights
            // nothing.
            if (i == confirmChoice) {
                Painter.drawImage(11, 40, left + boxWidth / 2,
                        top + 5 + (i + 1) * MainCanvas.FONT_HEIGHT + MainCanvas.FONT_HEIGHT / 2,
                        (byte) 4, (byte) 0, depth);
                Painter.drawOutlinedString(options[i], left + boxWidth / 2,
                        top + 5 + (i + 1) * MainCanvas.FONT_HEIGHT,
                        (byte) 3, 0xFFFFFF, 0x7ABA, depth);
            } else {
                Painter.drawString(options[i], left + boxWidth / 2,
                        top + 5 + (i + 1) * MainCanvas.FONT_HEIGHT,
                        (byte) 3, 0xF7E0A9, depth);
            }
        }
    }

    static void drawTwoSectionMenu(String[] titles, String[] rows, int depth) {
        int boxWidth = MainCanvas.CHAR_WIDTH * 8 + 10;
        int boxHeight = MainCanvas.FONT_HEIGHT * (rows.length + titles.length) + 10;
        int left = MapView.viewX + (240 - boxWidth) / 2;
        int top = MapView.viewY + (320 - boxHeight) / 2;

        Painter.drawRoundRect(left, top, boxWidth, boxHeight, 4, 4, true, (byte) 0, borderColorLight, depth);
        Painter.drawRoundRect(left, top, boxWidth, boxHeight, 4, 4, false, (byte) 0, borderColorDark, depth);

        for (int i = 0; i < titles.length; i++) {
            Painter.drawString(titles[i], left + 5, top + 5 + i * MainCanvas.FONT_HEIGHT, (byte) 0, 0xF7E0A9, depth);
        }

        for (int i = 0; i < rows.length; i++) {
            if (i == confirmChoice) {
                Painter.drawImage(11, 40, left + boxWidth / 2,
                        top + 5 + (i + titles.length) * MainCanvas.FONT_HEIGHT + MainCanvas.FONT_HEIGHT / 2,
                        (byte) 4, (byte) 0, depth);
                Painter.drawOutlinedString(rows[i], left + boxWidth / 2,
                        top + 5 + (i + titles.length) * MainCanvas.FONT_HEIGHT,
                        (byte) 3, 0xFFFFFF, 0x7ABA, depth);
            } else {
                Painter.drawString(rows[i], left + boxWidth / 2,
                        top + 5 + (i + titles.length) * MainCanvas.FONT_HEIGHT,
                        (byte) 3, 0xF7E0A9, depth);
            }
        }
    }

    // '#' followed by a mark character sets the mark for the characters after it
    public static void splitMarkedText(String text, char[][] out) {
        // Each '#' and the mark character after it take no room in the output, so every '#'
        // removes 2 from the length. For "ab#Bcd" that gives 6 - 2 = 4 output slots.
        int total = text.length();
        int realLength = total;
        for (int i = 0; i < total; i++) {
            if (text.charAt(i) == '#') realLength -= 2;
        }

        // out[0] holds the visible characters and out[1] holds the mark for each one, so both rows
        // have the same length.
        out[0] = new char[realLength];
        out[1] = new char[realLength];

        int outIndex = 0;
        // Characters before the first '#' carry mark 'A'.
        char currentMark = 'A';

        for (int i = 0; i < total; i++) {
            char c = text.charAt(i);
            if (c == '#') {
                // Skips past the mark character so it is never copied as text. A '#' as the last
                // character makes the charAt below go out of range.
                i++;
                currentMark = text.charAt(i);
            } else {
                out[0][outIndex] = c;
                out[1][outIndex] = currentMark;
                outIndex++;
            }
        }
    }

    static void loadGameInfo() {
        int section = 0;
        Vector buffer = new Vector();
        String[] lines = Config.split(Constants.loadText("/gameInfo.txt"), "\n");

        for (int i = 0; i < lines.length; i++) {
            // A section runs from its opening tag line to the next line containing "/>". The tag
            // lines themselves are never buffered.
            if (section != 0) {
                int endIdx = lines[i].indexOf("/>");
                if (endIdx != -1) {
                    switch (section) {
                        case 1:
                            descriptions = new String[buffer.size()];
                            buffer.copyInto(descriptions);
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
                    // The buffer is emptied after every close, so sections never share lines. A
                    // section with no lines still yields an empty array.
                    buffer.removeAllElements();
                    section = 0;
                } else {
                    buffer.addElement(lines[i]);
                }
            } else {
                // Tags are matched as substrings and checked in this order. A line that contains
                // more than one tag opens only the first one listed here.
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
        // Draws the board with the old row and column first, so each scroll step aims at the
        // position from before this update.
        drawBoard(10000);
        // cursorCell is a row-major index over a grid whose rows all have the width of row 0. With
        // 14 columns, cell 30 becomes row 2, column 2.
        cursorRow = (byte) (cursorCell / mapGrid[0].length);
        cursorCol = (byte) (cursorCell % mapGrid[0].length);
    }

    static void drawPanel(int depth) {
        Painter.drawRect(MapView.viewX, MapView.viewY, MapView.screenWidth, MapView.screenHeight, true, (byte) 0, 0x33261E, depth);
    }

    static void drawCurrentTile(int depth) {
        Painter.drawRect(MapView.viewX, MapView.viewY, MapView.screenWidth, 27, true, (byte) 0, 0x4F6775, depth);
        byte tile = mapGrid[cursorRow][cursorCol];
        if (tile != -1) {
            Painter.drawString(Sprite.labels[tile], MapView.viewX + MapView.screenWidth / 2,
                    MapView.viewY + 12, (byte) 4, 0xFFFFC5, depth);
        }
    }

    static void drawCell(int x, int y, int depth, int cell, boolean selected) {
        int fillColor = selected ? 0x016375 : 0x564133;
        int edgeColor = selected ? 0x00FDFF : 0xFFDF9A;
        drawCellBorders(x, y, depth, cell, 0xFEDA5B, 0xFFDF9A);
        // The tile whose type matches the current script is filled green. Other tiles below 100
        // are filled brown. Tiles of 100 or more get no box, only their connecting edges.
        if (mapTileType(GameView.scriptId) == cell) {
            Painter.drawRect(x - cellWidth / 2, y - cellHeight / 2, cellWidth, cellHeight, true, (byte) 0, 0x007400, depth);
            Painter.drawRect(x - cellWidth / 2, y - cellHeight / 2, cellWidth, cellHeight, false, (byte) 0, 0xFEDA5C, depth);
        } else if (cell < 100) {
            Painter.drawRect(x - cellWidth / 2, y - cellHeight / 2, cellWidth, cellHeight, true, (byte) 0, 0x593A24, depth);
            Painter.drawRect(x - cellWidth / 2, y - cellHeight / 2, cellWidth, cellHeight, false, (byte) 0, 0xDD8334, depth);
        }
        if (MapView.markerType != -1 && mapTileType(MapView.markerType) == cell) {
            Painter.drawImageRegion(11, 15, x + 1, y + 4, 0x1B, 0x00, 0x06, 0x0E, (byte) 5, (byte) 0, 10000);
        }

        if (selected) {
            // The selection frame switches between two sprite regions every 2 ticks, giving a
            // 4-tick blink.
            if (MainCanvas.globalTick / 2 % 2 == 0) {
                Painter.drawImageRegion(11, 15, x - cellWidth / 2 - 2, y - cellHeight / 2 - 2, 0x00, 0x00, 0x0E, 0x0E, (byte) 0, (byte) 0, depth);
            } else {
                Painter.drawImageRegion(11, 15, x - cellWidth / 2 - 1, y - cellHeight / 2 - 1, 0x0E, 0x01, 0x0C, 0x0C, (byte) 0, (byte) 0, depth);
            }
        }
    }

    static void drawCellBorders(int x, int y, int depth, int cell, int primColor, int secondColor) {
        // Columns 1 to 4 of the connection row mean up, down, left and right. These are the same
        // indexes moveCursor checks.
        if (Sprite.unusedBytesD[cell][1] == 1) {
            Painter.drawRect(x, y - cellHeight / 2 - edgeThickness, edgeWidth, edgeThickness * 2 + cellHeight / 2, true, (byte) 0, primColor, depth);
        }
        if (Sprite.unusedBytesD[cell][2] == 1) {
            Painter.drawRect(x, y, edgeWidth, edgeThickness * 2 + (cellHeight + 1) / 2, true, (byte) 0, primColor, depth);
        }
        if (Sprite.unusedBytesD[cell][3] == 1) {
            Painter.drawRect(x - cellWidth / 2 - edgeWidth, y, edgeWidth * 2 + cellWidth / 2, edgeThickness, true, (byte) 0, primColor, depth);
        }
        if (Sprite.unusedBytesD[cell][4] == 1) {
            Painter.drawRect(x, y, edgeWidth * 2 + cellWidth / 2, edgeThickness, true, (byte) 0, primColor, depth);
        }
    }

    static void drawBoard(int depth) {
        int speed = 12;
        int xStep = cellWidth + hintGap;
        int yStep = cellHeight + hintPad;

        int centerX = MapView.viewX + MapView.screenWidth / 2;
        int centerY = MapView.viewY + MapView.screenHeight / 2;

        int targetX = centerX - cursorCol * xStep;
        int targetY = centerY - cursorRow * yStep;

        // The view moves 12 pixels a frame toward its target and stops once within 12. It may rest
        // up to 12 pixels off the exact target.
        if (Math.abs(targetX - cursorX) > speed) {
            cursorX += (targetX > cursorX) ? speed : -speed;
        }

        if (Math.abs(targetY - cursorY) > speed) {
            cursorY += (targetY > cursorY) ? speed : -speed;
        }

        for (int y = 0; y < mapGrid.length; y++) {
            for (int x = 0; x < mapGrid[y].length; x++) {
                // -1 marks an empty slot, which is neither drawn nor selectable.
                if (mapGrid[y][x] == -1) continue;

                int id = mapGrid[y][x];
                // This row-major index has to match the one used by moveCursor and
                // syncCursorFromIndex.
                boolean isSelected = (y * mapGrid[y].length + x) == cursorCell;
                drawCell(cursorX + xStep * x, cursorY + yStep * y, depth, id, isSelected);
            }
        }
    }

    static void initBoard() {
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

        // All rows are 14 wide. The cursor code steps rows by the width of row 0 and relies on
        // every row having that width.
        mapGrid = new byte[layout.length][];
        for (int r = 0; r < layout.length; r++) {
            mapGrid[r] = new byte[layout[r].length];
            for (int c = 0; c < layout[r].length; c++) {
                // Every layout value fits in a signed byte (-1 to 107), so this narrowing keeps
                // each value unchanged.
                mapGrid[r][c] = (byte) layout[r][c];
            }
        }

        // Cell 2 is row 0, column 2, which is -1 in the layout. The cursor does not start on a
        // drawn tile.
        cursorCell = 2;
        cursorX = 0;
        cursorY = 0;
    }

    // Moves only where the current tile has a connection in that direction
    void moveCursor(int direction) {
        switch (direction) {
            case -4:
                if (Sprite.unusedBytesD[mapGrid[cursorRow][cursorCol]][4] != 0) {
                    cursorCell++;
                    return;
                }
                break;
            case -3:
                if (Sprite.unusedBytesD[mapGrid[cursorRow][cursorCol]][3] != 0) {
                    cursorCell--;
                    return;
                }
                break;
            case -2:
                if (Sprite.unusedBytesD[mapGrid[cursorRow][cursorCol]][2] != 0) {
                    // Moving down or up changes the linear index by one full row width (14).
                    cursorCell += mapGrid[0].length;
                    return;
                }
                break;
            case -1:
                if (Sprite.unusedBytesD[mapGrid[cursorRow][cursorCol]][1] != 0) {
                    cursorCell -= mapGrid[0].length;
                    return;
                }
                break;
            default:
                return;
        }
    }

    public static void drawResultPanel() {
        int x = MapView.viewX + offsetX;
        int y = MapView.viewY + offsetY;
        int w = 138, h = 166;
        int left = x + 88 - w / 2;
        int top = y + 21;

        drawFrame(x, y, 10000);

        // While dirty, the panel shows the upload outcome. Otherwise it offers to upload the
        // current points.
        if (dirty) {
            if (MainCanvas.uploadState == 0) {
                Painter.drawString("连接超时", x + 88, y + 102 - 10, (byte) 3, 0, 10000);
            } else if (MainCanvas.uploadState == 2) {
                Painter.drawString("上传失败", x + 88, y + 102 - 10, (byte) 3, 0, 10000);
            } else if (MainCanvas.uploadState == 1) {
                drawScrollList(new String[]{MainCanvas.uploadResponse, "是否进入QQ社区？"}, left, top, w, h, 19, 10000);
            }
        } else {
            String[] lines = new String[]{"你获得的积分为", "", "上传积分即可保存至社区并与其他QQ玩家分享！", "是否免费上传？"};
            // Points are filled in at draw time so that the current total is shown.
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
                // The first confirm queues the upload. A confirm after a result opens the
                // community page and leaves.
                if (!dirty) {
                    MainCanvas.queueUpload(Achievement.totalPoints, "");
                } else {
                    MainCanvas.instance.uploader.openPage(1, 10);
                    MainCanvas.setState(MainCanvas.previousState);
                    // Clearing dirty makes the next visit start at the upload offer again.
                    dirty = false;
                }
                break;
            }
            case -7:
                MainCanvas.setState(MainCanvas.previousState);
                dirty = false;
                break;
            default:
                break;
        }
    }

    static void drawRankings() {
        int x = MapView.viewX;
        int y = MapView.viewY;

        Painter.drawRect(x, y, 240, 320, true, (byte) 0, 0x000000, 10000);
        Painter.drawRoundRect(x + 2, y + 2, 235, 315, 8, 8, true, (byte) 0, 0x966C48, 10000);
        Painter.drawRoundRect(x + 2, y + 2, 235, 315, 8, 8, false, (byte) 0, 0x593A24, 10000);
        Painter.drawRect(x + 3, y + 10, 234, 25, true, (byte) 0, 0x593A24, 10000);
        Painter.drawString("本周排行榜", x + 120, y + 23, (byte) 4, 0xFFFFFF, 10000);

        for (int i = 0; i < 11; i++) {
            Painter.drawRect(x + 10, y + 80 + 20 * i, 220, 1, true, (byte) 0, 0xA68161, 10000);
        }

        if (MainCanvas.uploadState == 0) {
            Painter.drawString("正在连接", x + 120, y + 160, (byte) 3, 0xF7E0A9, 10000);
        } else if (MainCanvas.uploadState == 2) {
            Painter.drawString("获取数据失败", x + 120, y + 160, (byte) 3, 0xF7E0A9, 10000);
        } else if (MainCanvas.uploadState == 1) {
            Painter.drawString("排名", x + 50, y + 60, (byte) 3, 0xF7E0A9, 10000);
            Painter.drawString("积分", x + 90, y + 60, (byte) 3, 0xF7E0A9, 10000);
            Painter.drawString("昵称", x + 130, y + 60, (byte) 0, 0xF7E0A9, 10000);

            // Entries are separated by "|#|", fields within an entry by "|"
            String[] entries = Config.split(MainCanvas.uploadResponse, "|#|");
            for (int i = 0; i < entries.length; i++) {
                String[] tok = Config.split(entries[i], "|");
                // Stops at the first entry with fewer than 2 fields, for example a trailing empty
                // piece left by the split.
                if (tok.length < 2) break;
                // Each row is 20 pixels below the one before. Eleven ruled lines are drawn
                // starting at y+80.
                Painter.drawString((i + 1) + "", x + 50, y + 80 + i * 20, (byte) 3, 0xF7E0A9, 10000);
                Painter.drawString(tok[0], x + 90, y + 80 + i * 20, (byte) 3, 0xF7E0A9, 10000);
                Painter.drawString(tok[1], x + 130, y + 80 + i * 20, (byte) 0, 0xF7E0A9, 10000);
            }
        }

        Painter.drawOutlinedString("更多战况", x + 4, y + 320 - 4, (byte) 2, 0x593A24, 0xFFFFFF, 10000);
        Painter.drawOutlinedString("返回", x + 240 - 4, y + 320 - 4, (byte) 8, 0x593A24, 0xFFFFFF, 10000);
    }

    public static void handleRankingKey(int key) {
        switch (key) {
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
