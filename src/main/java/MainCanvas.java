import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏画布；创建并连接游戏各部分，按状态绘制画面、分发按键，并管理文本框。
 */
public class MainCanvas extends Canvas {
    static MainCanvas instance;
    static GameView game;
    SmsPaymentScreen scene;
    Uploader uploader = new Uploader();
    /** 调试菜单（GameMenuScreen），在游戏中按 # 键打开。 */
    GameMenuScreen debugMenu;

    //--------------------------------------------------------------------
    // 字体

    static final Font FONT_SMALL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final int FONT_HEIGHT = FONT_SMALL.getHeight();
    /** Width of one CJK glyph. */
    static final int CHAR_WIDTH = FONT_SMALL.charWidth('\u4e2d');

    //--------------------------------------------------------------------
    // 状态

    /** 排行榜（从标题进入，返回 2）。 */
    static final byte STATE_RANKING = 103;
    /** 积分上传结果（返回 previousState）。 */
    static final byte STATE_UPLOAD = 104;
    static byte currentState;
    static byte previousState;
    static int stateTicks;
    static int globalTick;
    /** Boot TimedAction types, run one after another in state 0: data, images, effects and saves. */
    static final byte[] BOOT_STEPS = {13, 0, 1};
    static int bootStep;
    static boolean demoMode;
    /** One-shot: the next startLevel skips SaveStore.applyState (new game). */
    static boolean skipSavedState;

    //--------------------------------------------------------------------
    // 按键

    static int keyFlags;
    static boolean keyHeld;
    static boolean softKeyPressed;
    /** Key code the tutorial injects; in textMode 8 only this code reaches the state handlers. */
    static byte selectedIndex = -1;

    //--------------------------------------------------------------------
    // 标题数据（/gameInfo.txt，由 GameScreen.loadGameInfo 填充）

    /** `<game`: title menu rows. */
    static String[] menuTitles;
    /** `<dis`: one description per title row. */
    static String[] menuDescriptions;
    /** `<load`: tips shown on the loading screen. */
    static String[] options;
    static int titleIndex;
    /** Title rows from this one on open the JAD links Tj1Url, Tj2Url, ... */
    static final int TITLE_LINKS = 8;
    /** Label of the last showHint, shown on the loading screen. */
    static String hintLabel = "";

    //--------------------------------------------------------------------
    // 文本框

    /**
     * 0 none (scripts and collisions run only then); 1 message box; 2 dialogue; 3 choice; 4 team
     * reload (TimedAction 12 sets 0); 6 skill-soul event; 8 tutorial; 9 queued achievement names;
     * 10 full-screen text. The world is frozen in 1, 4 and 10.
     */
    static int textMode;
    static Vector messageQueue = new Vector();
    static int scrollTick;
    static int eventStep;
    static int introStep;
    static int eventX;
    static int eventY;
    /** When set by a script, the right soft key closes a text box at once. */
    static boolean escapable;
    static final int BOX_Z = 25000;
    static final int DEBUG_Z = 30000;
    /** Message box and full-screen text lines, each as split by GameScreen.splitMarkedText. */
    static char[][][] textLines;
    static boolean screenScroll;
    /** Dialogue: 10 characters a row, 2 rows a page, as in the tutorial's text. */
    static final int LINE_CHARS = 10;
    static final int PAGE_CHARS = 20;
    static byte dialogHead;
    static byte dialogSide;
    static int dialogFrame;
    static String dialogName;
    static String dialogString = "";
    static char[][] dialogText = {new char[0], new char[0]};
    static int dialogPage;
    static int dialogCursor;
    static boolean dialogKeep;
    static String choiceTitle;
    static String[] choiceItems;
    static byte[] choiceIds;
    static boolean choiceCancelable;
    static final int SOUL_STEPS = 16;

    //--------------------------------------------------------------------
    // 积分上传

    /** 0 connecting or timed out, 1 ok, 2 failed (set by Uploader). */
    static int uploadState;
    static String uploadResponse;

    //--------------------------------------------------------------------
    // 初始化

    public MainCanvas() {
        // instance is set first because setState reaches the uploader through it.
        instance = this;
        setFullScreenMode(true);
        game = new GameView();
        scene = new SmsPaymentScreen();
        // The debug menu needs the GameView, so game is created first.
        debugMenu = new GameMenuScreen(game);
        currentState = 0;
    }

    static void setState(byte state) {
        // Only one state is remembered, so a panel opened from another panel returns to that
        // panel, not to the one before it. Re-entering the same state makes previousState equal to
        // it.
        previousState = currentState;
        currentState = state;
        stateTicks = 0;
        if (state == STATE_RANKING) {
            // The ranking is fetched again every time the state is entered.
            instance.uploader.fetchRanking();
        }
    }

    //--------------------------------------------------------------------
    // 绘制

    protected void paint(Graphics g) {
        globalTick++;
        stateTicks++;
        switch (currentState) {
            case 0:
                // Each boot step waits for the previous TimedAction to set taskDone. Type 1
                // ends in the title (TimedAction sets state 2).
                if (bootStep == 0 || GameView.taskDone && bootStep < BOOT_STEPS.length) {
                    game.scheduleStart(BOOT_STEPS[bootStep++]);
                }
                drawLoading(g);
                break;
            case 1:
                drawLoading(g);
                break;
            case 2:
                drawTitle(g);
                break;
            case 7:
                game.updateGame();
                game.paintScene(g);
                GameView.drawScreenFlash();
                GameView.camera.drawBanner(MapView.viewX, MapView.viewY);
                break;
            case 13:
                // The level is loaded: show its banner and play.
                dialogKeep = false;
                GameView.camera.startBanner();
                // setState comes before paintScene, so the banner shows in the same frame the
                // level starts.
                setState((byte) 7);
                game.paintScene(g);
                break;
            case 14:
                // Leaving the map: back to the title, or load the queued scene.
                if (GameView.exitRequested) {
                    game.launch((byte) 5, (byte) 2);
                } else {
                    setState((byte) 1);
                    game.scheduleStart((byte) 6);
                }
                drawLoading(g);
                break;
            case 17:
                GMIDlet.exitApp();
                // Returns before the flush, so nothing more is drawn while the app exits.
                return;
            default:
                drawScene(g);
                drawPanel();
                break;
        }
        // The text box, tutorial and debug overlays are drawn in every state. DEBUG_Z 30000 keeps
        // the debug menu above boxes at BOX_Z 25000, and the tutorial at 10000 lies below both.
        drawTextBox();
        TutorialScreen.draw(MapView.viewX, MapView.viewY, 10000);
        debugMenu.drawMonitorOverlay(MapView.viewX, MapView.viewY, DEBUG_Z);
        if (GameMenuScreen.menuOpen) {
            debugMenu.draw(g, MapView.viewX, MapView.viewY, DEBUG_Z);
        }
        Painter.flush(g);
        // softKeyPressed lives for one paint only: a press of -5 or 5 in state 7 is seen by the
        // frame that follows it, then cleared.
        softKeyPressed = false;
    }

    /**
     * The screen behind a panel: the level when one is loaded, else the title picture.
     */
    private void drawScene(Graphics g) {
        if (GameView.actors == null) {
            GameView.camera.clearScreen(g);
            // With no level loaded there are no actors, so panels show over the title picture.
            Painter.drawImage(8, 0, MapView.viewX, MapView.viewY, (byte) 0, (byte) 0, 0);
        } else {
            game.paintScene(g);
        }
    }

    private void drawPanel() {
        switch (currentState) {
            case 3:
                GameScreen.drawPauseMenu();
                break;
            case 4:
                GameScreen.drawTextPanel();
                break;
            case 5:
                GameScreen.drawAboutPanel();
                break;
            case 12:
            case 27:
                GameScreen.drawSaveList();
                break;
            case 29:
                GameScreen.drawSystemMenu();
                break;
            case 30:
                GameScreen.drawItemList();
                break;
            case 31:
                GameScreen.drawCharacterStats();
                break;
            case 32:
                GameScreen.drawPanel();
                break;
            case 35:
                GameScreen.drawMapScreen();
                break;
            case 38:
                GameScreen.drawAchievementList();
                break;
            case 39:
                GameScreen.render();
                break;
            case 40:
                GameScreen.drawSkillShop();
                break;
            case 52:
            case 53:
                GameScreen.drawShopPanel();
                break;
            case 59:
                GameScreen.drawMenuItems();
                break;
            case 99:
                scene.drawPayDialog(MapView.viewX + GameScreen.offsetX, MapView.viewY + GameScreen.offsetY, 10000);
                break;
            case 100:
                GameScreen.drawCraftPanel();
                break;
            case 101:
                GameScreen.drawExitConfirm();
                break;
            case 102:
                GameScreen.drawSettingsPanel();
                break;
            case STATE_RANKING:
                GameScreen.drawRankings();
                break;
            case STATE_UPLOAD:
                GameScreen.drawResultPanel();
                break;
        }
    }

    private void drawLoading(Graphics g) {
        GameView.camera.clearScreen(g);
        int x = MapView.viewX;
        int y = MapView.viewY;
        Painter.drawText("\u6b63\u5728\u8f7d\u5165" + hintLabel, x + 120, y + 160, (byte) 4, 0xFFFFFF, 10000);
        // The tips exist once the data step (TimedAction 13) has read /gameInfo.txt.
        if (options != null && options.length > 0) {
            // Tips change every 48 frames. With 3 tips, ticks 0-47 show tip 0, 48-95 tip 1, and
            // tick 144 is back at tip 0. stateTicks resets when the state changes, so each loading
            // starts at tip 0.
            GameScreen.drawWrappedText(options[stateTicks / 48 % options.length], x + 120, y + 250, FONT_HEIGHT + 2,
                    0xF7E0A9, 10000, 200 / CHAR_WIDTH, (byte) 3);
        }
    }

    private void drawTitle(Graphics g) {
        drawScene(g);
        int x = MapView.viewX + 120;
        int y = MapView.viewY + 96;
        for (int i = 0; i < menuTitles.length; i++) {
            if (i == titleIndex) {
                Painter.drawText(menuTitles[i], x, y + i * (FONT_HEIGHT + 4), (byte) 3, 0xFFFFFF, 0x7ABA, 10000);
            } else {
                Painter.drawText(menuTitles[i], x, y + i * (FONT_HEIGHT + 4), (byte) 3, 0xF7E0A9, 10000);
            }
        }
        GameScreen.drawWrappedText(menuDescriptions[titleIndex], x, MapView.viewY + 280, FONT_HEIGHT + 2,
                0xF7E0A9, 10000, 200 / CHAR_WIDTH, (byte) 3);
    }

    //--------------------------------------------------------------------
    // 标题菜单

    private void titleKey(int key) {
        int n = menuTitles.length;
        switch (key) {
            case -1:
                // Wraps both ways: with 9 rows, up from row 0 goes to row 8.
                titleIndex = (titleIndex + n - 1) % n;
                break;
            case -2:
                titleIndex = (titleIndex + 1) % n;
                break;
            case -5:
            case -6:
                switch (titleIndex) {
                    case 0:
                        newGame();
                        break;
                    case 1:
                        // 继续游戏: the save list in load mode
                        setState((byte) 27);
                        break;
                    case 2:
                        setState(STATE_RANKING);
                        break;
                    case 3:
                        setState(STATE_UPLOAD);
                        break;
                    case 4:
                        setState((byte) 4);
                        break;
                    case 5:
                        setState((byte) 5);
                        break;
                    case 6:
                        // 更多游戏: the page the pay SDK gives
                        GMIDlet.instance.openUrl();
                        break;
                    case 7:
                        // previousState 2 makes the confirm panel quit the game.
                        setState((byte) 101);
                        break;
                    default:
                        // Row 8 opens link 0 (Tj1Url) and row 9 opens link 1.
                        GMIDlet.instance.openLinkByIndex(titleIndex - TITLE_LINKS);
                        break;
                }
                break;
        }
    }

    /**
     * Starts the first level the way a loaded slot starts (GameScreen.handleSaveKey), with no slot:
     * retryLevel then reloads the global events, and skipSavedState keeps the saved hero state out.
     */
    private void newGame() {
        GameView.pendingScript = -1;
        GameView.scriptId = 0;
        skipSavedState = true;
        game.scheduleStart((byte) 4);
        setState((byte) 1);
        GameView.scriptQueued = true;
    }

    //--------------------------------------------------------------------
    // 按键

    public void keyPressed(int key) {
        // In tutorial mode the player's keys only page its text; the tutorial's own key passes.
        if (textMode == 8 && key != selectedIndex) {
            TutorialScreen.onKey(key);
            return;
        }
        if (GameMenuScreen.menuOpen) {
            debugMenu.onKeyPressed(key);
            return;
        }
        // keyHeld is set only for keys that get past the tutorial and the debug menu.
        keyHeld = true;
        // textMode 8 is left out so the tutorial's own key reaches the state handlers below.
        if (textMode != 0 && textMode != 8) {
            textBoxKey(key);
            return;
        }
        switch (currentState) {
            case 2:
                titleKey(key);
                break;
            case 3:
                GameScreen.onPauseMenuKey(key);
                break;
            case 4:
                GameScreen.handleScroll(key);
                break;
            case 5:
                GameScreen.handleScrollKey(key);
                break;
            case 7:
                // # opens the debug menu and is not passed on to the hero.
                if (key == KEY_POUND) {
                    debugMenu.setPage((byte) 0);
                    break;
                }
                if (key == -5 || key == 53) {
                    softKeyPressed = true;
                }
                debugMenu.adjustSpeed(key);
                game.handleKey(key);
                break;
            case 12:
            case 27:
                GameScreen.handleSaveKey(key, currentState == 12);
                break;
            case 29:
                GameScreen.handleSystemMenuKey(key);
                break;
            case 30:
                GameScreen.handleItemListKey(key);
                break;
            case 31:
                GameScreen.onCancelKey(key);
                break;
            case 32:
                GameScreen.handleKey(key);
                break;
            case 35:
                GameScreen.handleMoveKey(key);
                break;
            case 38:
                GameScreen.handleAchievementKey(key);
                break;
            case 39:
                GameScreen.onKeyPressed(key);
                break;
            case 40:
                GameScreen.onSkillShopKey(key);
                break;
            case 52:
            case 53:
                GameScreen.handleShopKey(key);
                break;
            case 59:
                GameScreen.onMenuKey(key);
                break;
            case 99:
                scene.handleKey(key);
                break;
            case 100:
                GameScreen.handleCraftInput(key);
                break;
            case 101:
                GameScreen.handleConfirmInput(key);
                break;
            case 102:
                GameScreen.adjustSettings(key);
                break;
            case STATE_RANKING:
                GameScreen.handleRankingKey(key);
                break;
            case STATE_UPLOAD:
                GameScreen.handleSoftKey(key);
                break;
        }
    }

    protected void keyReleased(int key) {
        keyFlags &= ~keyBit(key);
        keyHeld = false;
        // A released key stops the hero's walk or flying move (Fighter.updateState).
        game.actorAttack(key);
        GameScreen.resetScroll();
        debugMenu.onKeyReleased(key);
    }

    /** Bits 1..7 for codes -1..-7, bits 8..17 for the digit keys. */
    static int keyBit(int key) {
        if (key < 0 && key >= -7) {
            // For example, -1 gives bit 1 (2) and -7 gives bit 7 (128). Bit 0 is never set.
            return 1 << -key;
        }
        if (key >= KEY_NUM0 && key <= KEY_NUM9) {
            // KEY_NUM0 gives bit 8 and KEY_NUM9 bit 17. Any other code gives 0, so isKeyHeld is
            // false for it.
            return 1 << (key - KEY_NUM0 + 8);
        }
        return 0;
    }

    static void setKeyFlag(int key) {
        keyFlags |= keyBit(key);
    }

    static boolean isKeyHeld(int key) {
        return (keyFlags & keyBit(key)) != 0;
    }

    //--------------------------------------------------------------------
    // 文本框

    /**
     * 消息框：居中显示几行文字（可带 #X 颜色标记），按键关闭。
     */
    static void startText(String[] lines) {
        textLines = splitLines(lines);
        textMode = 1;
    }

    static void showText(String text) {
        startText(new String[]{text});
    }

    /**
     * 全屏文字：每段一行起，按键关闭。
     */
    static void loadText(String[] lines) {
        textLines = splitLines(lines);
        screenScroll = false;
        scrollTick = 0;
        textMode = 10;
    }

    /**
     * 全屏文字；scroll 时从屏幕下方向上滚动，滚出屏幕后自动关闭。
     */
    static void showScrollText(String text, boolean scroll) {
        textLines = splitLines(new String[]{text});
        screenScroll = scroll;
        scrollTick = 0;
        textMode = 10;
    }

    /**
     * 对话：底部对话框，显示头像、名字和逐字出现的文字，按键翻页。
     *
     * @param head 头像（head.pak / 图片组 5），0 为无头像
     * @param side 0 头像在左，1 在右（镜像）
     * @param frame 头像帧
     * @param keep 关闭后对话框仍留在画面上，直到下一个文本框
     * @param append 文字接在当前对话之后，从接上的部分开始显示
     */
    static void startDialog(byte head, byte side, int frame, String name, String text, boolean keep, boolean append) {
        int from = 0;
        if (append) {
            // The old length counts split characters, the same unit as dialogPage, so showing
            // starts right where the appended text begins. For example, 25 old characters show
            // characters 25..44 first.
            from = dialogText[0].length;
            text = dialogString + text;
        }
        dialogHead = head;
        dialogSide = side;
        dialogFrame = frame;
        dialogName = name;
        dialogString = text;
        GameScreen.splitMarkedText(text, dialogText);
        dialogPage = from;
        dialogCursor = from;
        dialogKeep = keep;
        textMode = 2;
    }

    static void showPersistentDialog(String text) {
        startDialog((byte) 0, (byte) 0, 0, null, text, true, false);
    }

    static void addDialog(int head, String text) {
        startDialog((byte) head, dialogSide, dialogFrame, dialogName, text, dialogKeep, true);
    }

    /**
     * 选择框。确认后所选项的 id 写入 Config.temp（取消为 -1），脚本在框关闭后以条件读取它。
     */
    static void showChoice(String title, String[] choices, byte[] ids, boolean cancelable) {
        choiceTitle = title;
        choiceItems = choices;
        choiceIds = ids;
        choiceCancelable = cancelable;
        GameScreen.confirmChoice = 0;
        textMode = 3;
    }

    /**
     * OP 32 (team change): the roles in GameView.roleIds are reloaded by TimedAction 12, which
     * sets textMode back to 0; the world stays frozen until then.
     */
    static void reloadTeam(int page) {
        textMode = 4;
        game.scheduleStart((byte) 12);
    }

    /**
     * A closed box hands back to the tutorial if one is running.
     */
    static void closeTextBox() {
        // a soul event (6) that a box interrupted goes on
        textMode = TutorialScreen.running ? 8 : Fighter.pendingSkill >= 0 ? 6 : 0;
    }

    static char[][][] splitLines(String[] lines) {
        char[][][] out = new char[lines.length][2][];
        for (int i = 0; i < lines.length; i++) {
            GameScreen.splitMarkedText(lines[i], out[i]);
        }
        return out;
    }

    static int rowsOf(char[][] line, int perLine) {
        // Rounds up, with at least one row: 25 characters at 10 a row give 3 rows, and an empty
        // line still takes 1.
        return Math.max(1, (line[0].length + perLine - 1) / perLine);
    }

    /** Draws textLines from (x, y), perLine characters a row; returns the y below the last row. */
    static int drawLines(int x, int y, int perLine) {
        for (int i = 0; i < textLines.length; i++) {
            Painter.drawChars(textLines[i], x, y, CHAR_WIDTH, FONT_HEIGHT, perLine, (byte) 0, BOX_Z);
            y += rowsOf(textLines[i], perLine) * FONT_HEIGHT;
        }
        return y;
    }

    private static void textBoxKey(int key) {
        // -5, -6 and 53 (the 5 key) all confirm.
        boolean ok = key == -5 || key == -6 || key == 53;
        switch (textMode) {
            case 1:
            case 10:
                if (ok || key == -7 && escapable) {
                    closeTextBox();
                }
                break;
            case 2:
                if (ok) {
                    // Shows the rest of the page first, then the next page, then closes.
                    int end = Math.min(dialogPage + PAGE_CHARS, dialogText[0].length);
                    if (dialogCursor < end) {
                        dialogCursor = end;
                    } else if (end < dialogText[0].length) {
                        dialogPage = end;
                    } else {
                        closeTextBox();
                    }
                } else if (key == -7 && escapable) {
                    closeTextBox();
                }
                break;
            case 3:
                int n = choiceItems.length;
                if (key == -1) {
                    GameScreen.confirmChoice = (byte) ((GameScreen.confirmChoice + n - 1) % n);
                } else if (key == -2) {
                    GameScreen.confirmChoice = (byte) ((GameScreen.confirmChoice + 1) % n);
                } else if (ok || key == -7 && choiceCancelable) {
                    // Cancel writes -1, so ids used in choices must not be -1.
                    Config.temp = ok ? choiceIds[GameScreen.confirmChoice] : -1;
                    // The next choice box starts on its first row.
                    GameScreen.confirmChoice = 0;
                    closeTextBox();
                }
                break;
        }
    }

    private void drawTextBox() {
        int x = MapView.viewX;
        int y = MapView.viewY;
        switch (textMode) {
            case 0:
                // A kept dialogue stays on screen after closing, but only in play (state 7).
                if (dialogKeep && currentState == 7) {
                    drawDialog(x, y);
                }
                break;
            case 1: {
                // For example, with CHAR_WIDTH 12, 18 characters fit a row. A 30-character line
                // takes 2 rows and gives a box 226 wide, placed (240-226)/2 = 7 from the left.
                int perLine = 220 / CHAR_WIDTH;
                int widest = 0;
                int rows = 0;
                for (int i = 0; i < textLines.length; i++) {
                    widest = Math.max(widest, Math.min(textLines[i][0].length, perLine));
                    rows += rowsOf(textLines[i], perLine);
                }
                int w = widest * CHAR_WIDTH + 10;
                int h = rows * FONT_HEIGHT + 10;
                int left = x + (240 - w) / 2;
                int top = y + (320 - h) / 2;
                Painter.drawRoundRect(left, top, w, h, 4, 4, true, (byte) 0, GameScreen.borderColorLight, BOX_Z);
                Painter.drawRoundRect(left, top, w, h, 4, 4, false, (byte) 0, GameScreen.borderColorDark, BOX_Z);
                drawLines(left + 5, top + 5, perLine);
                break;
            }
            case 2:
                drawDialog(x, y);
                break;
            case 3:
                GameScreen.drawMessageBox(choiceTitle, choiceItems, BOX_Z);
                break;
            case 6:
                drawSoulEvent();
                break;
            case 9:
                // Each queued achievement name becomes a message box; GameView starts the next.
                String name = (String) messageQueue.elementAt(0);
                // The name is removed before startText switches to mode 1, so each name shows
                // once.
                messageQueue.removeElementAt(0);
                startText(new String[]{"#B\u8fbe\u6210\u6210\u5c31", name});
                break;
            case 10: {
                Painter.fillRect(x, y, 240, 320, 0xC0000000, BOX_Z);
                // Scrolling text starts below the screen and rises 1 pixel a frame. It closes once
                // the last row's bottom passes the top: 5 rows of 12 pixels close after 380
                // frames.
                int top = screenScroll ? y + 320 - scrollTick : y + 40;
                int bottom = drawLines(x + 20, top, 200 / CHAR_WIDTH);
                if (screenScroll) {
                    scrollTick++;
                    if (bottom < y) {
                        closeTextBox();
                    }
                }
                break;
            }
        }
    }

    /**
     * 底部对话框，教学文字也用它。
     *
     * @param x 画面左边（世界坐标）
     * @param bottomY 画面底边（世界坐标）
     */
    void drawDialogFrame(int x, int bottomY, int alpha) {
        Painter.drawRoundRect(x + 4, bottomY - 74, 232, 70, 6, 6, true, (byte) 0, GameScreen.borderColorLight, alpha);
        Painter.drawRoundRect(x + 4, bottomY - 74, 232, 70, 6, 6, false, (byte) 0, GameScreen.borderColorDark, alpha);
    }

    private void drawDialog(int x, int y) {
        int bottom = y + 320;
        drawDialogFrame(x, bottom, BOX_Z);
        if (dialogHead > 0) {
            Painter.drawFrame(5, dialogHead, PakLoader.headFrames[dialogHead], PakLoader.headClips[dialogHead],
                    dialogSide == 0 ? x + 8 : x + 232, bottom - 74, dialogFrame, dialogSide,
                    dialogSide == 0 ? (byte) 2 : (byte) 8, BOX_Z);
        }
        if (dialogName != null) {
            Painter.drawText(dialogName, x + 20, bottom - 72, (byte) 0, 0x593A24, 0xFFFF00, BOX_Z);
        }
        // One character appears per frame up to the end of the page, as in the tutorial's text.
        int end = Math.min(dialogPage + PAGE_CHARS, dialogText[0].length);
        // A kept dialogue drawn after closing shows its whole page at once.
        if (textMode != 2) {
            dialogCursor = end;
        } else if (dialogCursor < end) {
            dialogCursor++;
        }
        // Both rows of dialogText share indices, so the same range is copied from each.
        char[][] page = new char[2][dialogCursor - dialogPage];
        System.arraycopy(dialogText[0], dialogPage, page[0], 0, page[0].length);
        System.arraycopy(dialogText[1], dialogPage, page[1], 0, page[1].length);
        Painter.drawChars(page, x + 20, bottom - 41 - FONT_HEIGHT / 2, CHAR_WIDTH, 23, LINE_CHARS, (byte) 0, BOX_Z);
    }

    /**
     * textMode 6: the soul of the killed monster (Fighter.prepareSkill) flies to the hero, who
     * then gains or raises Fighter.pendingSkill.
     */
    private void drawSoulEvent() {
        Fighter hero = GameView.actors[0];
        int tx = hero.posX + hero.width / 2;
        int ty = hero.posY - hero.height / 2;
        // This moves in a straight line over SOUL_STEPS frames, starting 16 pixels above the event
        // point: at step 8 the soul is halfway.
        int px = eventX + (tx - eventX) * eventStep / SOUL_STEPS;
        int py = eventY - 16 + (ty - eventY + 16) * eventStep / SOUL_STEPS;
        Painter.drawArc(px - 5, py - 5, 10, 10, 0, 360, true, (byte) 0,
                globalTick % 2 == 0 ? 0xFFFFFF : 0x66CCFF, BOX_Z);
        // Step 16 draws the soul on the hero, and the increment to 17 finishes the event, so the
        // soul is drawn for 17 frames.
        if (++eventStep > SOUL_STEPS) {
            int kind = Fighter.pendingSkillKind;
            short[] row = kind == 0 ? hero.skillTable[Fighter.pendingSkill] : hero.passiveTable[Fighter.pendingSkill];
            // A locked entry is unlocked at its level; an owned one goes up a level.
            hero.markUnlocked(kind, row[0], row[2] == 0 ? row[1] : row[1] + 1);
            // This is cleared before the message box opens, so closing it does not return to mode
            // 6.
            Fighter.pendingSkill = -1;
            startText(new String[]{"\u83b7\u5f97#B" + GameScreen.soulNames[kind][row[0]]});
        }
    }

    /**
     * 把字符串按宽度折行。
     *
     * @param chars 每行可容纳的汉字数；行宽为 chars 个 CHAR_WIDTH，窄字符按字体实际宽度计
     */
    static String[] wrapText(String text, int chars) {
        Vector lines = new Vector();
        int limit = chars * CHAR_WIDTH;
        int start = 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            int w = FONT_SMALL.charWidth(text.charAt(i));
            // A line breaks before the character that would pass the limit. With chars 2 and
            // CHAR_WIDTH 12 the limit is 24, so "中中中" gives "中中" and "中".
            if (width + w > limit) {
                lines.addElement(text.substring(start, i));
                start = i;
                width = 0;
            }
            width += w;
        }
        // Empty text gives no line, since the scrolling lists read the first character of each.
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /**
     * 加载提示：记入调试菜单的内存监控，并显示在加载画面上。
     */
    static void showHint(String label, boolean end) {
        GameMenuScreen.recordMemory(label, end);
        hintLabel = label;
    }

    //--------------------------------------------------------------------
    // 短信支付结果

    /**
     * 取消或发送失败：离开支付框，回到打开它的状态。拒绝复活（6）则游戏结束，回到标题。
     */
    static void handleKeyReleaseAction(byte code) {
        if (code == SmsPaymentScreen.CODE_6) {
            game.launch((byte) 5, (byte) 2);
            return;
        }
        setState(previousState);
    }

    /**
     * 支付点的短信全部发送后执行其功能。双倍经验（1）和飞行（5）由 sentCount 为 0 生效；
     * 可自动重置的支付点（消耗品）恢复剩余条数。存档由 SmsPaymentScreen 完成。
     */
    static void applyMenuAction(byte code) {
        Fighter hero = GameView.actors[0];
        switch (code) {
            case SmsPaymentScreen.CODE_2:
                // 连升三级
                for (int i = 0; i < 3; i++) {
                    // Each of the 3 rounds adds exactly the exp needed, then levels up.
                    hero.exp += hero.expNeeded;
                    hero.levelUp();
                }
                break;
            case SmsPaymentScreen.CODE_3:
                // 购买金钱: the amount of the debug menu's gold
                GameView.addGold(10000);
                break;
            case SmsPaymentScreen.CODE_6:
                // 复活
                hero.hp = hero.maxHp;
                hero.mp = hero.maxMp;
                GameView.reviveActor();
                break;
        }
        // The fee is reset before going back to the state that opened the pay box.
        SmsPaymentScreen.resetFee();
        setState(previousState);
    }

    //--------------------------------------------------------------------
    // 积分上传

    static void queueUpload(int points, String name) {
        instance.uploader.upload(points, name);
        GameScreen.uploadQueued = true;
    }
}
