/**
 * 教学画面；处理教学脚本播放、提示动画和强制教学流程。
 */
public final class TutorialScreen {
    /**
     * Characters per text row; one page is two rows, which is 20 characters.
     */
    static final byte LINE_LIMIT = 10;
    static final byte SELECT_PHASE = 2;
    /**
     * Index of the first character on the page being shown.
     */
    static int scrollOffset;
    /**
     * Number of characters revealed so far; drawText adds one per call up to the end of the page.
     */
    static int drawCursor;
    /**
     * Set by onKey and consumed by the next drawText call.
     */
    static boolean advanceRequested;
    /**
     * 教学脚本动作编码
     */
    static final byte ACTION_POS = 0;
    /**
     * Each script row holds an action code followed by its arguments: POS and RING take x and y,
     * TEXT takes a text index and a target, KEY takes a key slot, SPRITE takes x, y, width and
     * height, and DELAY takes a frame count.
     */
    static final byte ACTION_TEXT = 1;
    static final byte ACTION_KEY = 2;
    static final byte ACTION_SPRITE = 3;
    static final byte ACTION_RING = 4;
    static final byte ACTION_DELAY = 5;
    static final byte ACTION_HALT = 6;
    /**
     * 教学脚本数据
     */
    static short[][] scriptIntro = new short[][]{
            {ACTION_DELAY, 3},
            {ACTION_TEXT, 0, 1},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 1},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 4},
            {ACTION_DELAY, 5},
            {ACTION_TEXT, 1, 1},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 4},
            {ACTION_TEXT, 2, 1},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 5},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 5},
            {ACTION_TEXT, 3, 1},
    };
    /**
     * 教学脚本数据
     */
    static short[][] scriptSkill = new short[][]{
            {ACTION_DELAY, 3},
            {ACTION_TEXT, 4, 1},
            {ACTION_DELAY, 3},
            {ACTION_KEY, 1},
            {ACTION_DELAY, 3},
            {ACTION_KEY, 1},
            {ACTION_DELAY, 3},
            {ACTION_KEY, 4},
            {ACTION_TEXT, 5, 1},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 3},
            {ACTION_TEXT, 6, 1},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 5},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 5},
            {ACTION_TEXT, 3, 1},
    };
    /**
     * 教学脚本数据
     */
    static short[][] scriptPet = new short[][]{
            {ACTION_DELAY, 3},
            {ACTION_TEXT, 4, 1},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 1},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 1},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 4},
            {ACTION_TEXT, 7, 1},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 1},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 1},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 1},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 4},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 4},
            {ACTION_DELAY, 5},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 5},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 5},
            {ACTION_TEXT, 3, 1},
    };
    /**
     * 教学脚本数据
     */
    static short[][] scriptAchievement = new short[][]{
            {ACTION_DELAY, 3},
            {ACTION_TEXT, 9, 1},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 1},
            {ACTION_DELAY, 3},
            {ACTION_KEY, 1},
            {ACTION_DELAY, 3},
            {ACTION_KEY, 1},
            {ACTION_DELAY, 3},
            {ACTION_KEY, 1},
            {ACTION_DELAY, 3},
            {ACTION_KEY, 1},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 4},
            {ACTION_TEXT, 10, 1},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 1},
            {ACTION_DELAY, 3},
            {ACTION_KEY, 1},
            {ACTION_DELAY, 3},
            {ACTION_KEY, 1},
            {ACTION_DELAY, 3},
            {ACTION_KEY, 1},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 4},
            {ACTION_DELAY, 5},
            {ACTION_TEXT, 11, 1},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 4},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 5},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 5},
            {ACTION_DELAY, 5},
            {ACTION_KEY, 5},
            {ACTION_TEXT, 3, 1},
    };
    /**
     * 教学文本数组
     */
    static String[] tutorialTexts = new String[]{
            "按#B左软键#A进入游戏菜单，#B上下键#A移动光标，选择第二项“#B物品#A”。",
            "这就是刚刚获得的“钢铁刀”，按#B左软键/确定键#A即可装备！",
            "装备成功！按#B右软键#A退出。",
            "教学结束。",
            "选择菜单中的第三项“#B魔兽#A”。",
            "魔兽分为#B主动系#A和#B被动系#A，#B主动系#A魔兽允许雷云使用一些技能，#B被动系#A可以增加雷云的属性，#B左右键#A可以在两系之间切换。",
            "这就是刚才得到的魔兽！右侧框内的星星代表该魔兽的#B等级#A，可通过#B反复获得该魔兽灵魂#A来升级，最高3级。",
            "#B上下键#A移动光标，选择“炎魔”。",
            "在快捷设置菜单上，#B上下键#A选择想要设置的按键。",
            "选择菜单中的倒数第二项“#B成就#A”。",
            "选择倒数第一项“#B领奖#A”。",
            "成就点数已超过20，满足第一项奖励条件，可以领取。按#B确定键#A领取。"};

    /**
     * True while a script is playing; updateStep clears it once the last step has run.
     */
    static boolean running;
    /**
     * 是否显示文本
     */
    static boolean textVisible;
    /**
     * Hint position; -1 means none.
     */
    static short hintX = -1;
    static short hintY = -1;
    /**
     * Flashing highlight box; it is drawn only when both x and y differ from -1.
     */
    static short spriteX = -1;
    static short spriteY = -1;
    static short spriteWidth = -1;
    static short spriteHeight = -1;
    /**
     * Ring position; the ring phase advances only when both coordinates differ from -1.
     */
    static short ringX = -1;
    static short ringY = -1;

    /**
     * Script being played; stepIndex is its current row.
     */
    static short[][] currentScript;
    static short textTarget;
    static int stepIndex;
    /**
     * Frames left before the next step. A positive value counts down once per updateStep call, 0
     * means run the current step, and -1 waits until something else resets it.
     */
    static int waitFrames;
    /**
     * Cycles 0, 10, ..., 90 while the ring is shown.
     */
    static int ringPhase;

    static final byte PHASE_TEXT = 0;
    static final byte PHASE_LINE = 1;
    static final byte PHASE_KEY = 2;
    static final byte PHASE_WAIT = 3;
    /**
     * Cleared when a positive wait expires, so each KEY step sends its key only once.
     */
    static boolean keyPending = false;
    /**
     * Makes the next updateStep call return without doing anything.
     */
    static boolean skipNext = false;
    /**
     * 拆分出来的文本
     */
    static char[][] scriptText = new char[2][];

    //--------------------------------------------------------------------
    // 教学脚本播放

    /**
     * 启动教学流程
     *
     * @param index 教学索引；决定本次要加载的教学脚本或教学片段。
     */
    static void startScript(int index) {
        // Does nothing once the first entry of achievement group 4 is completed, so the tutorial
        // is not replayed after that.
        if (Achievement.entries[4][0].completed) {
            return;
        }
        MainCanvas.textMode = 8;
        MainCanvas.introStep = 0;
        // 切换页面或菜单状态
        MainCanvas.setState((byte) 3);
        loadScript(index);
        // Overrides the 0 set by loadScript, so the first step runs only after 10 updates.
        waitFrames = 10;
        GameScreen.animReverse = true;
        GameScreen.animStep = 0;
    }

    /**
     * Resets the playback state and selects a script by index: 0 intro, 1 skill, 2 pet, 3
     * achievement. Any other index keeps the previously loaded script.
     */
    static void loadScript(int index) {
        GameScreen.selectedIndex = 0;
        running = true;
        stepIndex = 0;
        waitFrames = 0;
        textVisible = false;
        hintX = -1;
        hintY = -1;
        ringPhase = 0;
        ringX = -1;
        ringY = -1;
        switch (index) {
            case 0:
                currentScript = scriptIntro;
                // Moves the first slot whose second value is 1025 to position 0 by swapping it
                // with the current first slot. If slot 0 already matches, the swap changes
                // nothing.
                for (int i1 = 0; i1 < GameView.slots.size(); i1++) {
                    short[] slotEntry = (short[]) GameView.slots.elementAt(i1);
                    if (slotEntry[1] == 1025) {
                        short[] firstEntry = (short[]) GameView.slots.elementAt(0);
                        GameView.slots.setElementAt(firstEntry, i1);
                        GameView.slots.setElementAt(slotEntry, 0);
                        break;
                    }
                }
                break;

            case 1:
                currentScript = scriptSkill;
                break;

            case 2:
                currentScript = scriptPet;
                break;

            case 3:
                currentScript = scriptAchievement;
                break;

        }
    }

    //--------------------------------------------------------------------
    // 画面绘制

    /**
     * 推进脚本并绘制教学高亮框与对话文本。
     *
     * @param sceneX 场景坐标 x；计算相对绘制偏移时作为基准。
     * @param sceneY 场景坐标 y；计算相对绘制偏移时作为基准。
     * @param alpha 透明度；传给绘制层决定整体显示透明程度。
     */
    static void draw(int sceneX, int sceneY, int alpha) {
        // Advances the script once per drawn frame; if that finishes the script, nothing is drawn.
        updateStep();
        if (!running) {
            return;
        }
        // 提示圈动画相位推进
        if ((ringX != -1) && (ringY != -1)) {
            int ringOffset = 50 * ringPhase / 100;
            // Steps by 10 and wraps at 100, so one cycle takes ten frames.
            ringPhase += 10;
            if (ringPhase >= 100) {
                ringPhase = 0;
            }
        }
        // 闪烁的高亮框
        if ((spriteX != -1) && (spriteY != -1)) {
            // frameCount % 4 / 2 gives 0,0,1,1, so the colour switches every two frames.
            Painter.drawRect(
                    sceneX + spriteX, sceneY + spriteY,
                    spriteWidth, spriteHeight,
                    false, (byte) 0,
                    ((GMIDlet.frameCount % 4) / 2 == 0) ? 0x415702 : 0xBCFF00,
                    alpha
            );
        }
        // 判断需要显示或绘制的对象
        if (textVisible) {
            // The text box is placed from the map view origin, not from sceneX and sceneY.
            drawText(MapView.viewX, MapView.viewY, alpha);
        }
    }

    //--------------------------------------------------------------------
    // 教学脚本解释器

    /**
     * 推进教学步骤。
     */
    static void updateStep() {
        // 条件不满足时直接返回，避免继续处理无效分支
        if (!running) {
            return;
        }
        // 跳过一帧
        if (skipNext) {
            skipNext = false;
            return;
        }
        // 等待计时中；-1 表示无限等待
        if (waitFrames != 0) {
            // 计时结束后进入下一步
            if ((waitFrames > 0) && (--waitFrames == 0)) {
                // 切换剧情、引导或动画步骤
                stepIndex++;
                keyPending = false;
            }
            return;
        }

        // 脚本播放完毕
        if (stepIndex >= currentScript.length) {
            MainCanvas.textMode = 0;
            running = false;
            return;
        }

        // Timing trace: {DELAY, 3} sets waitFrames to 3 on one call. The next three calls count it
        // down, and the third of them increments stepIndex, so the following row runs on the
        // fourth call.
        switch (currentScript[stepIndex][0]) {
            // 提示位置
            case ACTION_POS:
                hintX = currentScript[stepIndex][1];
                hintY = currentScript[stepIndex][2];
                // Coordinates of -1, -1 clear the hint and wait one frame; any other position
                // holds for 10 frames.
                waitFrames = ((hintX == -1) && (hintY == -1)) ? 1 : 10;
                break;

            // 显示文本
            case ACTION_TEXT:
                textVisible = true;
                // The -1 wait is never counted down here. drawText ends this step by zeroing
                // waitFrames and incrementing stepIndex itself once all the text has been shown.
                waitFrames = -1;
                scrollOffset = 0;
                drawCursor = 0;
                // Fills scriptText[0] with the characters and scriptText[1] with the per-character
                // marks that drawText turns into colours.
                GameScreen.splitMarkedText(tutorialTexts[currentScript[stepIndex][1]], scriptText);
                textTarget = currentScript[stepIndex][2];
                break;

            // 模拟按键
            case ACTION_KEY:
                textVisible = false;
                // 脚本中的按键序号对应的按键码
                int[] keyCodes = {-1, -2, -3, -4, -6, -7, 48};
                // 每一步只发送一次按键
                if (!keyPending) {
                    // The argument indexes the key table, so slot 4 sends -6 and slot 6 sends 48.
                    // selectedIndex holds the code only for the duration of the call and is then
                    // set back to -1.
                    MainCanvas.selectedIndex = (byte) keyCodes[currentScript[stepIndex][1]];
                    // 把合成按键交给 MainCanvas 正常输入处理
                    MainCanvas.instance.keyPressed(keyCodes[currentScript[stepIndex][1]]);
                    MainCanvas.selectedIndex = -1;
                    keyPending = true;
                }
                // A one-frame wait: the next call counts it to zero, moves to the next step and
                // clears keyPending.
                waitFrames = 1;
                break;

            case ACTION_SPRITE:
                spriteX = currentScript[stepIndex][1];
                spriteY = currentScript[stepIndex][2];
                spriteWidth = currentScript[stepIndex][3];
                spriteHeight = currentScript[stepIndex][4];
                waitFrames = ((spriteX == -1) && (spriteY == -1))
                        ? 1
                        : 10;
                break;

            case ACTION_RING:
                ringX = currentScript[stepIndex][1];
                ringY = currentScript[stepIndex][2];
                waitFrames = ((ringX == -1) && (ringY == -1))
                        ? 1
                        : 10;
                break;

            case ACTION_DELAY:
                // For example, {DELAY, 5} holds the script for five updates before the next row.
                waitFrames = currentScript[stepIndex][1];
                break;

            // 无限等待并跳过下一帧
            case ACTION_HALT:
                waitFrames = -1;
                skipNext = true;
                break;
        }
    }

    //--------------------------------------------------------------------
    // 输入处理

    /**
     * 处理教学相关按键，用于推进有限教学脚本。
     *
     * @param keyCode 按键；玩家按下或释放的按键码。
     */
    static void onKey(int keyCode) {
        // Only keys -5 and 53 act here, and only while text is shown. The request is handled on
        // the next drawText call.
        switch (keyCode) {
            case -5:
            case 53:
                // 文本显示时请求翻页
                if (textVisible) {
                    advanceRequested = true;
                }
                break;

        }
    }

    //--------------------------------------------------------------------
    // 文本绘制

    /**
     * 绘制教学文本框
     *
     * @param viewX 场景坐标 x；通常是世界坐标，计算相对绘制偏移时作为基准。
     * @param viewY 场景坐标 y；通常是世界坐标，计算相对绘制偏移时作为基准。
     * @param alpha 透明度；传给绘制层决定整体显示透明程度。
     */
    private static void drawText(int viewX, int viewY, int alpha) {
        // Reveals one character per call until the page end. On an advance request it ends the
        // step if everything is shown, completes the page if it is partly shown, or otherwise
        // starts a new page at the cursor. For a 45-character text, the first press shows
        // characters 0-19 and the next press starts the page at 20. The third page shows 40-44,
        // and a later press ends the step.
        int length = scriptText[0].length;
        // 按键、点击或事件存在后，推进对应处理流程
        if (advanceRequested) {
            advanceRequested = false;
            // 文本已全部显示，结束当前文本步骤
            if (drawCursor >= length) {
                waitFrames = 0;
                textVisible = false;
                stepIndex++;
                return;
            }
            // 本页未显示完则直接显示完整一页，否则翻到下一页
            if (drawCursor < (scrollOffset + (LINE_LIMIT * 2))) {
                drawCursor = Math.min(scrollOffset + (LINE_LIMIT * 2), length);
            } else {
                scrollOffset = drawCursor;
            }
        }
        int left = viewX;
        int top = viewY + 320;
        MainCanvas canvas = MainCanvas.instance;
        // 调用对象的绘制函数，将当前状态渲染到画面
        canvas.drawDialogFrame(left, top, alpha);
        int textX = left + 20;
        // Rows sit 23 pixels apart and start 41 pixels plus half a font height above top, which is
        // viewY + 320.
        int textY = top - 41 - MainCanvas.FONT_HEIGHT / 2;
        int offset = scrollOffset;
        int row = 0, rowEnd;
        // Draws up to LINE_LIMIT characters per row from the page start and stops at the cursor.
        // The do-while makes one empty pass when nothing on the page has been revealed yet.
        do {
            rowEnd = Math.min(offset + LINE_LIMIT, drawCursor);
            for (int i = offset; i < rowEnd; i++) {
                // A character that is itself 'A' takes the colour for mark 'A' rather than its own
                // mark.
                if (scriptText[0][i] != 'A') {
                    Painter.drawText(
                        "" + scriptText[0][i],
                        textX + MainCanvas.CHAR_WIDTH * (i - offset),
                        textY + 23 * row,
                        (byte) 0, Painter.markColor(scriptText[1][i]), alpha
                    );
                } else {
                    Painter.drawText(
                        "" + scriptText[0][i],
                        textX + MainCanvas.CHAR_WIDTH * (i - offset),
                        textY + 23 * row,
                        (byte) 0, Painter.markColor('A'), alpha
                    );
                }
            }
            offset = rowEnd;
            row += 1;
        } while (rowEnd < drawCursor);
        // The cursor stops at the end of the page or the end of the text until a key advances it.
        if (drawCursor < Math.min(scrollOffset + (LINE_LIMIT * 2), length)) {
            drawCursor++;
        }
    }
}
