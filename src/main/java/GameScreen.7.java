import java.util.Vector;

public class GameScreen {
    static final int SIGNATURE = 12309122;

   public static int offsetX = 32;
        public static int offsetY = 58;
        static byte lineSpacing;
    static byte[] buffer;
    static int baseY;
    static byte anchorX;
    static byte anchorY;
    static byte bonusTier;
    static byte bonusRate;
    static byte chargeCost;
    static byte cursorMode;
    static byte cooldownTicks;
    static byte barPadX;
    static byte barPadY;
    static byte hintX;
    static byte hintY;
    static short[] priceTable;
    static byte cellOffsetX;
    static byte cellOffsetY;
    static int colorHighlight;
    static int colorText;
    static Vector items;
    static short[] cellHits;
    static int scrollTop;
    static int selected;
    static int selectedColor;
    static int borderColorLight;
    static int borderColorDark;
    static String[] description;
    static char[][] glyphRows;
    static int dialogWidth;
    static int dialogHeight;
    static byte hpCurrent;
    static int expCurrent;
    static byte barWidth;
    static byte barInset;
    static int noneSelection;
    static int animationStep;
    static boolean active;

 
    public static void drawTopBar(int x, int y, int part) {
        Painter.paint(11, 17, x, y + 5, (byte) 0, (byte) 0, part);
        Painter.paint(11, 18, x + 176 + 2, y + 180 + 24, (byte) 8, (byte) 0, part);
    }


    private static void drawButtonLabel(int index, int x, int y) {
        Painter.paint(11, 19, x, y, anchorX, anchorY, 0, index, (byte) 0, (byte) 0, 10000);
    }


    private static void drawHintIcon(int index, int x, int y) {
        Painter.paint(11, 70, x, y, 1, 3, 0, index, (byte) 0, (byte) 0, 10000);
    }


    private static void drawByteSelector(byte[] values, int selectedIndex, int x, int y) {
        for (int i = 0; i < values.length; i++) {
            Painter.paint(11, 4, x + i * chargeCost, y, bonusTier, bonusRate, i == selectedIndex ? 1 : 0, 0, (byte) 2, (byte) 0, 10000);
            Painter.paint(11, 20, x + i * chargeCost + 2, y - 2, cursorMode, cooldownTicks, i == selectedIndex ? 1 : 0, values[i], (byte) 2, (byte) 0, 10000);
        }
    }


    public static void drawPageArrows(boolean leftVisible, boolean rightVisible, int phase) {
        int left = MapView.viewX;
        int y = MapView.viewY + 320 - 3;
        if (leftVisible) {
            Painter.paintClip(11, 33, left - phase * 7, y, 15, 0, 37, 19, (byte) 2, (byte) 0, 10000);
            Painter.paintClip(11, 32, left + 2 - phase * 7, y - 2, 15, 0, 19, 14, (byte) 2, (byte) 0, 10000);
        }
        if (rightVisible) {
            Painter.paintClip(11, 33, left + 240 + phase * 7, y, 15, 0, 37, 19, (byte) 8, (byte) 1, 10000);
            Painter.paintClip(11, 32, left + 240 + phase * 7 - 4, y - 2, 0, 0, 15, 14, (byte) 8, (byte) 0, 10000);
        }
    }


    public static void drawPageArrowsDefault(boolean leftVisible, boolean rightVisible) {
        drawPageArrows(leftVisible, rightVisible, 0);
    }


    public static void drawScrollArrows(boolean leftVisible, boolean rightVisible) {
        int x = MapView.viewX + offsetX;
        int y = MapView.viewY + offsetY + 180 + 24 - 4;
        if (leftVisible) {
            Painter.paintClip(11, 32, x + 8, y, 15, 0, 19, 14, (byte) 2, (byte) 0, 10000);
        }
        if (rightVisible) {
            Painter.paintClip(11, 32, x + 176 - 8, y, 0, 0, 15, 14, (byte) 8, (byte) 0, 10000);
        }
    }


    private static void drawHelpLabel() {
        int x = MapView.viewX + offsetX + 88;
        int y = MapView.viewY + offsetY + 180 + 24 - 6;
        Painter.paint(11, 13, x - 41, y, (byte) 2, (byte) 0, 10000);
        Painter.paint(GameView.gold, 11, 28, x + 12, y - 2, 10, -1, (byte) 5, 10000);
    }


    private static void drawHelpLabelAt(int x, int y) {
        Painter.paint(11, 13, x, y, (byte) 2, (byte) 0, 10000);
        Painter.paint(GameView.gold, 11, 28, x + 53, y - 2, 10, -1, (byte) 5, 10000);
    }


   
    private static void drawPlayerList(Fighter unit, int selectedIndex, int x, int y) {
        Painter.paintBox(x, y, 170, 83, 4, 4, true, (byte) 0, colorText, 10000);
        for (int i = 0; i < 4; i++) {
            Painter.paint(x + 3, y + 2 + i * 20 + 2, 15, 15, true, (byte) 0, colorHighlight, 10000);
            Painter.paint(11, 15, x + 3, y + 2 + i * 20 + 2, 4, 1, i, 0, (byte) 0, (byte) 0, 10000);
            drawDoubleButton(11, i == selectedIndex ? 22 : 19, x + 21, y + 2 + i * 20, 146, 19, 10000);
            if (unit.equips[i] != null) {
                // SIGNATURE is passed in place of 0 to mark the selected row's icon.
                Painter.paint(GameView.itemOf(unit.equips[i]).iconIndex, x + 21 + 73, y + 2 + i * 20 + 9, (byte) 4, i == selectedIndex ? SIGNATURE : 0, 10000);
            }
        }
    }


    private static void drawStatBars(Fighter actor, int x, int y, int width, int height, int step) {
        drawStatBar(1, x, y - step * 3, width, height, actor.hp, actor.maxHp);
        drawStatBar(2, x, y - step * 2, width, height, actor.mp, actor.maxMp);
        drawStatBar(3, x, y - step, width, height, actor.spirit, actor.spiritMax);
        drawStatBar(4, x, y, width, height, actor.exp, actor.expNeeded);
    }


    static void drawStatBar(int clipIndex, int x, int y, int width, int height, int value, int max) {
        int half = width / 2;
        Painter.paintClip(11, 21, x, y, Config.clipTable[0][0], Config.clipTable[0][1], half, Config.clipTable[0][3], (byte) 2, (byte) 0, 10000);
        Painter.paintClip(11, 21, x + half, y, Config.clipTable[0][0], Config.clipTable[0][1], half, Config.clipTable[0][3], (byte) 2, (byte) 1, 10000);
        // A zero max would divide by zero below, so only the empty frame is drawn.
        if (max == 0) {
            return;
        }
        // The fill is half the inner width scaled by value/max, because the bar is drawn as two
        // mirrored halves. Example: width 100, barPadX 4, value 30, max 60 gives 30*92/60/2 = 23
        // pixels per half. The value*width product must stay within int range.
        int fill = value * (width - barPadX * 2) / max / 2;
        Painter.paintClip(11, 21, x + barPadX, y - barPadY, Config.clipTable[clipIndex][0], Config.clipTable[clipIndex][1], fill, Config.clipTable[clipIndex][3], (byte) 2, (byte) 0, 10000);
        // The second half starts where the first ends and is drawn with the mirror flag, so a full
        // bar spans 2*fill pixels from barPadX.
        Painter.paintClip(11, 21, x + barPadX + fill, y - barPadY, Config.clipTable[clipIndex][0], Config.clipTable[clipIndex][1], fill, Config.clipTable[clipIndex][3], (byte) 2, (byte) 1, 10000);
        drawProgressBar(value, max, 11, 32, x + width / 2, y - height / 2, 0, 11, 10000);
    }


    private static void drawLabel(int x, int y, int reserved1, int reserved2) {
        Painter.paint(11, 16, x, y, (byte) 0, (byte) 0, 10000);
    }


    private static void drawCaption(int x, int y, int index) {
        Painter.paint(11, 12, x, y, hintX, hintY, 0, index, (byte) 0, (byte) 0, 10000);
    }


    private static void drawStatGrid(Fighter unit, int x, int y, int dx, int dy, int valueGap) {
        // The four stats are written into the shared priceTable before drawing. This assumes the
        // table holds exactly these four entries, laid out as a 2x2 grid by i%2 and i/2.
        priceTable[0] = unit.attack;
        priceTable[1] = unit.defense;
        priceTable[2] = (short) unit.agility;
        priceTable[3] = (short) unit.intellect;
        for (int i = 0; i < priceTable.length; i++) {
            Painter.paint(11, 13, x + dx * (i % 2), y + dy * (i / 2), cellOffsetX, cellOffsetY, i, 0, (byte) 0, (byte) 0, 10000);
            Painter.paint(priceTable[i], 11, 29, x + dx * (i % 2) + valueGap, y + dy * (i / 2) + 2, 10, 0, (byte) 0, 10000);
        }
    }


    private static void drawProgressBar(int current, int max, int resId, int part, int centerX, int y, int plusGap, int maxGap, int color) {
        // The frame holds maxGap equal-width glyphs. The slash between the two numbers is taken
        // from glyph 10, and current and max are right- and left-aligned around it.
        int segWidth = Painter.frameSize(resId, part).getWidth() / maxGap;
        int segHeight = Painter.frameSize(resId, part).getHeight();
        Painter.paintClip(resId, part, centerX - segWidth / 2, y, 10 * segWidth, 0, segWidth, segHeight, (byte) 2, (byte) 0, color);
        Painter.paint(current, resId, part, centerX - segWidth / 2 - plusGap, y, maxGap, plusGap, (byte) 8, color);
        Painter.paint(max, resId, part, centerX - segWidth / 2 + segWidth + plusGap, y, maxGap, plusGap, (byte) 2, color);
    }


    private static void drawDoubleButton(int resId, int part, int x, int y, int width, int height, int color) {
        Painter.paint(resId, part, x, y, (byte) 0, (byte) 0, color);
        Painter.paint(resId, part, x + width, y, (byte) 6, (byte) 1, color);
    }


  
    private static void drawTextBox(int x, int y, int width, int height) {
        Painter.paintBox(x, y, width, height, 4, 4, true, (byte) 0, borderColorLight, 10000);
        Painter.paintBox(x, y, width, height, 4, 4, false, (byte) 0, borderColorDark, 10000);
        if (description != null) {
            drawScrollingMenu(description, x + 1, y + 1, width - 2, height - 2, selectedColor, 10000);
        }
    }


    private static void drawCharTextBox(int x, int y, int width, int height) {
        Painter.paintBox(x, y, width, height, 4, 4, true, (byte) 0, borderColorLight, 10000);
        Painter.paintBox(x, y, width, height, 4, 4, false, (byte) 0, borderColorDark, 10000);
        // Only the first row is checked, and drawScrollingText counts lines from that row alone.
        if (glyphRows[0] != null) {
            drawScrollingText(glyphRows, x + 1, y + 1, width - 2, height - 2, lineSpacing, 10000);
        }
    }


    private static void drawCard(int cx, int y, int iconIndex, int titleIndex) {
        int left = cx - dialogWidth / 2;
        Painter.paint(11, 27, left, y, dialogWidth, dialogHeight, true, 10000);
        Painter.paintBox(left + 36, y + 14, 32, 16, 4, 4, true, (byte) 0, 13603393, 10000);
        Painter.paint(iconIndex, 11, 28, left + 36 + 16, y + 14 + 8, 10, 1, (byte) 4, 10000);
        Painter.paintBox(left + 15, y + 39, 74, 17, 4, 4, true, (byte) 0, 12755291, 10000);
        Painter.paintBox(left + 15 + 1, y + 39 + 1, 72, 15, 4, 4, true, (byte) 0, 4727552, 10000);
        drawArrowPair(left + 52, y + 22, 18);
        Painter.paint(11, 23, left + 20, y + 41, 3, 1, 0, 0, (byte) 0, (byte) 0, 10000);
        Painter.paint(titleIndex, 11, 30, left + 40, y + 43, 10, 1, (byte) 0, 10000);
    }


    private static void drawArrowPair(int cx, int cy, int offset) {
        // This blinks on a 6-tick cycle, 0 for three ticks and 1 for three ticks. Blink 0 also
        // pushes the arrows 1 pixel further apart.
        int blink = GMIDlet.tickCount % 6 / 3;
        int gap = offset + (blink == 0 ? 1 : 0);
        Painter.paintClip(11, 26, cx - gap - 9, cy - 7, blink * 9, 0, 9, 13, (byte) 0, (byte) 0, 10000);
        Painter.paintClip(11, 26, cx + gap, cy - 7, blink * 9, 0, 9, 13, (byte) 0, (byte) 1, 10000);
    }


    public static void drawScrollingMenu(String[] lines, int x, int y, int width, int height, int color, int alpha) {
        // This narrows drawing to the text box so scrolled lines are cut at its edges. The call at
        // the end restores the full 240x320 view.
        Painter.paint(x, y, width, height, alpha);
        int lineHeight = 17;
        int visibleLines = height / lineHeight;
        int totalLines = lines.length;
        // While a key is held, the scroll goes back to the top and a 20-frame pause starts before
        // auto-scrolling resumes.
        if (MainCanvas.keyHeld) {
            hpCurrent = 20;
            expCurrent = 0;
        }
        // Auto-scroll after a short pause, wrapping back below the box when the end is reached
        if (totalLines > visibleLines) {
            // hpCurrent counts down the pause, and expCurrent is the scroll offset in pixels. Both
            // are shared with drawScrollingText, so only one scrolling box should be active at a
            // time.
            if (hpCurrent > 0) {
                hpCurrent--;
            }
            if (hpCurrent == 0) {
                expCurrent++;
                // Once the offset passes 17 pixels per line, the text has scrolled fully out of
                // the top. Resetting to -height-5 restarts it just below the box, so it scrolls
                // back in from the bottom.
                if (expCurrent >= 17 * totalLines) {
                    expCurrent = -height - 5;
                }
            }
        }
        for (int i = 0; i < totalLines; i++) {
            // A line starting with '#' takes its colour from the second character and its text
            // from the third onward. Such a line must therefore be at least two characters long,
            // and an empty line would throw here.
            if (lines[i].charAt(0) == '#') {
                Painter.paint(lines[i].substring(2), x, y + lineHeight * i - expCurrent, (byte) 0, Painter.markColor(lines[i].charAt(1)), alpha);
            } else {
                Painter.paint(lines[i], x, y + lineHeight * i - expCurrent, (byte) 0, color, alpha);
            }
        }
        Painter.paint(MapView.viewX, MapView.viewY, 240, 320, alpha);
    }


    public static void drawScrollingText(char[][] lines, int x, int y, int width, int height, int charsPerLine, int alpha) {
        Painter.paint(x, y, width, height, alpha);
        int lineHeight = 17;
        int visibleLines = height / lineHeight;
        // This is the line count rounded up. Example: 35 chars at 16 per line gives (35+15)/16 = 3
        // lines.
        int totalLines = (lines[0].length + charsPerLine - 1) / charsPerLine;
        if (MainCanvas.keyHeld) {
            hpCurrent = 20;
            expCurrent = 0;
        }
        if (totalLines > visibleLines) {
            if (hpCurrent > 0) {
                hpCurrent--;
            }
            if (hpCurrent == 0) {
                expCurrent++;
                if (expCurrent >= 17 * totalLines) {
                    expCurrent = -height - 5;
                }
            }
        }
        Painter.paint(lines, x, y - expCurrent, MainCanvas.CHAR_WIDTH, lineHeight, charsPerLine, (byte) 0, alpha);
        Painter.paint(MapView.viewX, MapView.viewY, 240, 320, alpha);
    }


    public static void drawVerticalScrollBar(int x, int y, int height, int visible, int total, int selected, int color) {
        // No scroll bar is drawn when every row fits.
        if (visible >= total) {
            return;
        }
        Painter.paintClip(11, 21, x - barWidth, y, 0, 0, 4, 9, (byte) 0, (byte) 0, color);
        Painter.paintClip(11, 21, x - barWidth, y + height - barInset, 0, 0, 4, 9, (byte) 0, (byte) 2, color);
        Painter.paint(x - barWidth, y + barInset, barWidth, height - barInset * 2, true, (byte) 0, 6833705, color);
        // The thumb position is scaled by selected/(total-1). The early return guarantees total >
        // visible, and visible is at least 1, so total-1 is never zero.
        Painter.paintClip(11, 21, x - barWidth, y + 5 + (height - barInset - 10) * selected / (total - 1), 4, 0, 4, 9, (byte) 0, (byte) 0, color);
    }


    public static int drawWrappedText(String text, int x, int y, int lineHeight, int color, int alpha, int charsPerLine, byte align) {
        int cursor = 0;
        int lineIndex = 0;
        int length = text.length();
        int end;
        // The do-while always paints at least one line, so empty text still counts as one line.
        // Example: 25 chars at 10 per line gives 3 lines.
        do {
            end = Math.min(cursor + charsPerLine, length);
            Painter.paint(text.substring(cursor, end), x, y + lineIndex * lineHeight, align, color, alpha);
            cursor = end;
            lineIndex++;
        } while (end < length);
        return lineIndex;
    }


   
    static void drawBattleHud() {
        int left = MapView.viewX;
        int top = MapView.viewY;
        int right = left + 240;
        int bottom = top + 320;
        Fighter hero = GameView.actors[0];
        Painter.paint(11, 34, left, top, (byte) 0, (byte) 0, 10000);
        Painter.paint(hero.level, 11, 28, left + 11, top + 34, 10, -1, (byte) 3, 10000);
        if (hero.maxHp != 0) {
            // The HP bar is 42 pixels wide at full health. Example: hp 50 of 100 fills 21 pixels.
            Painter.paint(left + 49, top + 18, 42 * hero.hp / hero.maxHp, 2, true, (byte) 0, 16727552, 10000);
            // At or below a quarter of max HP, the bar flashes yellow on even ticks.
            if (hero.hp <= hero.maxHp / 4 && MainCanvas.globalTick % 2 == 0) {
                Painter.paint(left + 49, top + 18, 42 * hero.hp / hero.maxHp, 2, true, (byte) 0, 16776960, 10000);
            }
        }
        if (hero.maxMp != 0) {
            Painter.paint(left + 49, top + 26, 34 * hero.mp / hero.maxMp, 2, true, (byte) 0, 7791086, 10000);
        }
        if (hero.expNeeded != 0) {
            // EXP above the threshold is clamped to the full 42-pixel width.
            Painter.paint(left + 29, top + 35, hero.exp > hero.expNeeded ? 42 : 42 * hero.exp / hero.expNeeded, 2, true, (byte) 0, 12778820, 10000);
        }
        if (GameView.killCombo > 0 && GameView.actors[0].level < 60) {
            // The combo value is divided by 5, rounded up, and offset by 100, then capped at 200.
            // Example: a combo of 12 gives 100 + 16/5 = 103.
            Painter.paint(Math.min(100 + (GameView.killCombo + 4) / 5, 200), 11, 53, left + 58, top + 38, 11, 0, (byte) 6, 10000);
            Painter.paintClip(11, 53, left + 58, top + 38, 50, 0, 5, 7, (byte) 0, (byte) 0, 10000);
        }
        if (Settings.flags[5] == 1) {
            // This divides by spiritMax with no zero check, unlike the bars above.
            int filled = 25 * hero.spirit / hero.spiritMax;
            Painter.paintClip(11, 37, left + 22, top + 34 - filled, 0, 25 - filled, 24, filled, (byte) 0, (byte) 0, 10000);
            if (hero.spirit >= hero.spiritMax) {
                if (MainCanvas.globalTick / 2 % 2 == 0) {
                    Painter.paintClip(11, 37, left + 22, top + 9, 24, 0, 24, 25, (byte) 0, (byte) 0, 10000);
                }
                Painter.paint(11, 36, left + 32, top + 20, 2, 1, MainCanvas.globalTick % 2, 0, (byte) 0, (byte) 0, 10000);
            }
        }
        if (GameView.quickSlots[0][1] > 0) {
            drawGridItem(left + 95, top + 10, GameView.items[GameView.quickSlots[0][0]].icon, 10000);
            // Counts are shown modulo 99, with an exact multiple of 99 shown as 99. Example: 100
            // shows 1, 99 shows 99.
            int count = GameView.quickSlots[0][1] % 99;
            Painter.paint(count == 0 ? 99 : count, 11, 59, left + 110, top + 19, 10, -1, (byte) 6, 10000);
        }
        if (GameView.quickSlots[1][1] > 0) {
            byte icon = GameView.items[GameView.quickSlots[1][0]].icon;
            int count = GameView.quickSlots[1][1] % 99;
            int value = count == 0 ? 99 : count;
            drawGridItem(left + 86, top + 20, icon, 10000);
            Painter.paint(value, 11, 59, left + 101, top + 29, 10, -1, (byte) 6, 10000);
        }
        if (noneSelection != -1) {
            // The index of a matching target type selects the skill whose frame is shown. If no
            // type matches, cell 23 is used.
            byte[] targetTypes = {16, 17, 19, 20, 21, 22, 38, 42};
            byte cellIndex = 23;
            for (int i = 0; i < targetTypes.length; i++) {
                if (GameView.actors[noneSelection].targetType == targetTypes[i]) {
                    cellIndex = GameView.skills[i].frameIndex;
                }
            }
            drawNumberIcon(-1, left + 13, bottom - 54, cellIndex, 10000);
            Painter.paintClip(11, 76, left + 15, bottom - 30, 0, 0, 23, 22, (byte) 2, (byte) 0, 10000);
            Painter.paint(left + 38, bottom - 38, 38 + 60 + 60, 1, true, (byte) 0, 16777182, 10000);
            Painter.paint(left + 38, bottom - 38 + 1, 38 + 60 + 60, 1, true, (byte) 0, 0, 10000);
            Painter.paint(left + 38, bottom - 38 + 6, 38 + 60 + 60, 1, true, (byte) 0, 16777182, 10000);
            Painter.paint(left + 38, bottom - 38 + 7, 38 + 60 + 60, 1, true, (byte) 0, 0, 10000);
            Painter.paintClip(11, 76, left + 120 + 60 + 16, bottom - 30, 23, 0, 29, 22, (byte) 2, (byte) 0, 10000);
            Painter.paint(left + 38, bottom - 38 + 6, 60 + 125, 4, true, (byte) 2, 0, 10000);
            Fighter selectedFighter = GameView.actors[noneSelection];
            // Below a quarter of max HP, the target bar uses the first colour. Integer division
            // makes hp*4/maxHp zero only when hp < maxHp/4.
            int blend = selectedFighter.hp * 4 / selectedFighter.maxHp == 0 ? 14557184 : 16768801;
            // Grow the target's health bar over the first 15 frames
            if (animationStep < 15) {
                // This multiplies by animationStep before dividing by 15, so the bar grows in 15
                // steps instead of jumping. Example: 185*hp/maxHp of 100 at step 3 gives 20
                // pixels.
                Painter.paint(left + 38, bottom - 38 + 6, (60 + 125) * selectedFighter.hp / selectedFighter.maxHp * animationStep / 15, 4, true, (byte) 2, blend, 10000);
                animationStep++;
                return;
            }
            Painter.paint(left + 38, bottom - 38 + 6, (60 + 125) * selectedFighter.hp / selectedFighter.maxHp, 4, true, (byte) 2, blend, 10000);
        }
    }


   
    static void setItems(Vector items, short[] hits, boolean reset) {
        GameScreen.items = items;
        cellHits = hits;
        if (reset) {
            scrollTop = 0;
            selected = 0;
        } else {
            // clipRect receives selected, scrollTop, row count and a page size of 5 in an array,
            // and returns the adjusted values in the same slots. This keeps the selection valid
            // when the list shrinks.
            int[] args = {selected, scrollTop, hits.length, 5};
            clipRect(args);
            selected = args[0];
            scrollTop = args[1];
        }
    }

   
    private static void drawItemList(int x, int y, int xOffset, int yOffset, int gap, int visibleRows, int mode) {
        Painter.paintBox(x, y, 170, yOffset * 2 + 19 * visibleRows + gap * (visibleRows - 1), 4, 4, true, (byte) 0, colorText, 10000);
        int totalRows = cellHits.length;
        // When the list needs scrolling, rows are narrowed by 7 pixels to leave room for the
        // scroll bar.
        int maxOffset = totalRows > visibleRows ? 7 : 0;
        for (int i = 0; i < visibleRows; i++) {
            int cellX = x + xOffset;
            int cellY = y + yOffset + i * (19 + gap);
            // The highlighted frame is chosen by the visible row relative to scrollTop. Rows past
            // the end still draw an empty frame.
            drawDoubleButton(11, i == selected - scrollTop ? 22 : 19, cellX, cellY, 170 - xOffset * 2 - maxOffset, 19, 10000);
            int index = i + scrollTop;
            if (index < totalRows) {
                boolean isSelected = index == selected;
                // Mode 1 and any other value draw only the empty row frame.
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
        // An entry of -1 marks the unequip row, which has a fixed red label instead of an item.
        if (cellHits[index] == -1) {
            Painter.paint("\u5378\u4e0b", x + 2, y + 9, (byte) 1, 16711680, 10000);
            return;
        }
        short[] itemEntry = (short[]) items.elementAt(cellHits[index]);
        IconDef icon = GameView.itemOf(itemEntry);
        short value = itemEntry[2];
        Painter.paint(icon.iconIndex, x + 2, y + 9, (byte) 1, isSelected ? SIGNATURE : 0, color);
        Painter.paint(value, 11, 28, x + 170 - 22, y + 9, 10, 1, (byte) 7, color);
    }

   
    private static void drawPriceRow(int x, int y, int index, boolean isSelected, int color) {
        IconDef icon = GameView.itemOf((short[]) items.elementAt(cellHits[index]));
        int price = priceOf(icon);
        Painter.paint(icon.iconIndex, x + 2, y + 9, (byte) 1, isSelected ? SIGNATURE : 0, color);
        Painter.paint(price, 11, 30, x + 170 - 22, y + 9, 10, 1, (byte) 7, color);
    }

   
    private static void drawItemIcon(int x, int y, int index, boolean isSelected, int color) {
        short[] itemEntry = (short[]) items.elementAt(cellHits[index]);
        Painter.paint(EventList.labels[itemEntry[1]][0], x + 2, y + 9, (byte) 1, isSelected ? SIGNATURE : 0, color);
    }
}
