/*
 * Runs a debug menu drawn over the game. Each frame, draw() picks one page painter by currentPage,
 * while onKeyPressed and onKeyReleased switch pages, move the selection and set or clear the
 * held-direction flags. Every page shares selectedIndex, which setPage resets to 0, so a page's
 * index range holds only if it was entered through setPage. Holding a direction works in two
 * parts: the key press steps once and sets a moving flag, then the page's draw method counts
 * repeatCounter down each frame and, once it reaches zero, steps every frame until the release
 * clears the flag and restores 8. The static memoryLog half collects labelled memory readings that
 * drawMemoryMonitor pages through.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/* 游戏中菜单界面*/
public final class GameMenuScreen {
	/**
	 * Owning view, read for its actors, its current actor index and its camera when a page paints
	 * the map.
	 */
	GameView game;
	/**
	 * Captured once from GameView.camera in the constructor, so reassigning that static field
	 * later does not change this reference; cursor clamping, pass checks and scrolling all go
	 * through it.
	 */
	MapView map;

	// 帧计数 子菜单中各种动态效果使用

    private int frameCounter;

    // 子菜单枚举

    private static final byte PAGE_MAIN = 0;
    private static final byte PAGE_EVENT_LIST = 1;
    private static final byte PAGE_MAP_INFO = 2;
    private static final byte PAGE_SPIRIT_LIST = 3;
    private static final byte PAGE_MONITOR = 4;
    private static final byte PAGE_SPIRIT_INFO = 5;
    private static final byte PAGE_SYSTEM_INFO = 6;
    private static final byte PAGE_LEVEL_SELECT = 7;
    private static final byte PAGE_MAP_EDITOR = 8;
    private static final byte PAGE_PLACE_SPIRIT = 9;
    /**
     * draw paints nothing for this page, and onKeyReleased handles it like the event list.
     */
    private static final byte PAGE_EVENT_EDIT = 10;
    /**
     * Pages through memoryLog; draw, onKeyPressed and onKeyReleased each have a case for it.
     */
    private static final byte PAGE_MEMORY_MONITOR = 11;

    //字体高度

    private int fontHeight = MainCanvas.FONT_SMALL.getHeight();

    // 版本信息

    static private final String VERSION = "[#] 1.0";
    
    // 当前选择条目索引
    private int selectedIndex;

    /**
     * Holds one of the PAGE_ constants and is written only by setPage.
     */
    private int currentPage;

    //标记当前画面是否需要刷新
    public static boolean menuOpen;

    // --- 主菜单 ---
    private String[] mainMenuItems = {
        "脚本事件", "设置关卡", "地图属性",
        "精灵属性", "系统信息", "常用功能",
        "增加金钱", "增加经验", "更改移速", "内存监控"
    };

    // --- 关卡选择 ---
    private int[] levelDigits = { 0, 0, 0 };

    // --地图查看--
    int savedX, savedY;
    /**
     * Read only by drawMapEditor and flipped by the #, 0 and * keys on that page; the placement
     * page draws the grid, blocking marks and decorations no matter how these are set.
     */
    boolean showDecorations = true;
    boolean showBlocking = true;
    boolean showGrid = true;
    /**
     * Cursor in map pixels, moved one tile per step; each move step clamps it to 0 up to (size -
     * 1) times the tile size on its axis.
     */
    int cursorX, cursorY;
    
    /**
     * Page length shared by the event list and the memory log; a page starts at selectedIndex / 14
     * * 14, so index 30 falls on the page starting at 28.
     */
    private int itemsPerPage = 14;
    
    // 连续移动相关标志和节奏

    private boolean movingUp;
    /**
     * Set by a direction press and cleared by its release; only the event list, map editor,
     * placement and memory monitor painters act on them. The four flags share one repeatCounter,
     * so holding two directions counts it down twice per frame.
     */
    private boolean movingDown;
    private boolean movingLeft;
    private boolean movingRight;

    // -- 精灵信息
    byte selectedSpirit;

    // --- 监控选项 ---
    // 标签
    String[] monitorLabels = {
        "内存监视", "精灵标记", "游戏速度", "地图网格", "触雷开关"
    };
    // 描述
    String[] monitorDescriptions = {
        "打印内存使用情况和绘图次数",
        "在每个精灵身上标记出精灵的ID",
        "可以按1，3键改变游戏速度",
        "显示地图网格",
        "关闭/开启地图上的明雷"
    };
    /**
     * Parallel to monitorLabels: indexes 0 to 3 are read by drawMonitorOverlay, and index 2 also
     * gates adjustSpeed.
     */
    boolean[] monitorEnabled = new boolean[monitorLabels.length];

    // 游戏速度值以及序号

    private short[] speedValues = { 30,45,60, 90, 120, 300, 500, 1000 };
    /**
     * Starts at 1 (45); adjustSpeed keeps it within 0 to speedValues.length - 1 and copies the
     * chosen value to GMIDlet.fpsLimit.
     */
    private byte speedIndex = 1;

    // 初始连按时间
    int repeatCounter = 8;

	/**
	 * Stores the owning view and takes the map from the static camera field; no page is active
	 * until setPage is called, so currentPage starts at PAGE_MAIN.
	 */
	public GameMenuScreen(GameView game) {
		this.game = game;
		map = GameView.camera;
	}
	
	/**
     * 绘制主菜单（子菜单 0）：
     * - 展示十项功能入口及底部描述、软键提示、选中项高亮。
     */

    private void drawMainMenu(int xOffset, int yOffset, int anchor ) {
        // The panel is painted first so the menu text lands on top of it.
        drawPanel( 0 ,anchor );

        // Indexed by selectedIndex in step with mainMenuItems; both arrays hold ten entries, so
        // the main page's wrap-around in onKeyPressed keeps the index valid here.
        String[] descriptions = { "查看、设置、脚本事件" ,
                "设置开始游戏的关卡，跳关", "查看地图属性，装饰，切片属性等",
                "查看、设置精灵属性" , "查看常见的系统变量值",
                "常用功能合集","每次点击增加一万金钱", "每次点击增加一万经验",
                "每次点击更改当前控制精灵nextSpeed", "查看游戏各部分内存使用状况"
                };

        // Row i sits at y 30 + i * lineHeight, and the highlight bar is drawn 2 px lower in the
        // same row. The bar is fontHeight wide per character, so with a font height of 12, a
        // four-character item gets a 48 px bar.
        int lineHeight = fontHeight + 2;
        // 绘制主菜单
        for ( int i = 0 ; i < mainMenuItems.length; i++ ) {
            // 初始未加载地图时禁用“精灵属性”项（灰色）
            int color = ( i == 3 && !hasSpirits()) ? 0x999999 :  (i == selectedIndex ? 0xFFFF33 : 0xFFFFFF);
            // Grey wins over the selection colour: item 3 stays grey while no actors are loaded,
            // even when it is selected, matching the key handler that refuses to open it.
            Painter.drawText( mainMenuItems[i], 20 + xOffset, 30 + yOffset + i * lineHeight, (byte) 2, color ,anchor );
        }
        // 底部描述
        Painter.drawText( descriptions[selectedIndex], 20 + xOffset , 320 - 60 + yOffset , (byte) 2, 0xFFF8A9 ,anchor );
        // 选中项背景高亮
        Painter.drawRect( 18 + xOffset, 32 + selectedIndex * lineHeight + yOffset,
                fontHeight * mainMenuItems[ selectedIndex ].length(), 1, true , (byte) 2, 0xFFFFFF ,anchor );
        // 软键提示
        drawSoftKeys( "确定" ,"退出" ,anchor  );
    }

    /**
     * @return 是否已加载精灵
     */
    private boolean hasSpirits() { 
        // Tests only that the actors array exists, not that it has entries.
        return GameView.actors != null;
    }
    
    /**
     * 绘制关卡选择（子菜单 7）：
     * - 三位数字可上下循环调整，左右切换位，OK 跳转。
     */

    private void drawLevelSelect(int xOffset, int yOffset,int anchor) {
        // Same full-screen backdrop as the other list pages.
        drawPanel( 0 ,anchor );
        // 绘制标题
        String[] text = {"请选择初始化关卡" };
        // The title is drawn at x 120 plus the offset, the horizontal middle of a 240-wide layout.
        for ( int i = 0 ; i < text.length; i++ ) 
            Painter.drawText( text[i] , 120 + xOffset, 30 + yOffset + i * 15, (byte) 4, 0xFFF8A9 , anchor );
        // 绘制三位数字
        for ( int i = 0 ; i < levelDigits.length; i++ ) {
            // Each digit is drawn separately so the selected one can be marked; digits stay 0 to 9
            // through the wrap-around in the key handler.
            String num = levelDigits[i] + "";
            // Digits sit 20 px apart starting 30 px left of centre; on a 240 px wide screen they
            // land at x 90, 110 and 130.
            Painter.drawText( num, MapView.screenWidth / 2 - 30 + i * 20 + xOffset, 100 + yOffset, (byte) 2, 0xFFFFFF ,anchor );
        }
        // 绘制选中项
        Painter.drawText( "*", MapView.screenWidth / 2 - 30 + selectedIndex * 20 + xOffset, 80 + (frameCounter % 2 == 0 ? -1 : 0 ) + yOffset, (byte) 2, 0xFFFFFF ,anchor );
        // Two asterisks bracket the selected digit, one above at y 80 and one below at y 105; each
        // shifts 1 px outward on even frames, so they bob every frame.
        Painter.drawText( "*", MapView.screenWidth / 2 - 30 + selectedIndex * 20 + xOffset, 105 + (frameCounter % 2 == 0 ? 1 : 0 )+ yOffset, (byte) 0, 0xFFFFFF ,anchor );
        // The left label appears only while MainCanvas.currentState is above 0; the right soft key
        // is labelled but only returns to the main page.
        drawSoftKeys( MainCanvas.currentState > 0 ?  "跳至此关" : "", "更改", anchor);
    }

    /**
     * 将各位数字组合成整数。
     * 
     * @param digits
     * @return
     */
    private int digitsToNumber(int[] digits) {
        // Weights each digit by a power of ten from the left, so {0, 1, 2} gives 0 * 100 + 1 * 10
        // + 2 * 1 = 12, and an empty array gives 0.
        int result = 0;
        for ( int i = 0 ; i < digits.length; i++ )
            result += digits[i] * power( 10, digits.length - 1 - i );
        return result;
    }

    /**
     * 平凡幂计算。
     * 
     * @param base
     * @param exponent
     * @return
     */
    static int power(int base, int exponent) {
        // Multiplies by base exponent times, so power(10, 2) = 100, and an exponent of 0 or below
        // returns 1.
        int result = 1;
        for ( int i = 0 ; i < exponent; i++ )
            result *= base;
        return result;
    }

    /**
     * 显示地图属性（子菜单 2）：
     * - 序号、名称、文件、战斗背景、敌人等级、敌人类型。
     */

    private void drawMapInfo(int xOffset, int yOffset, int anchor ) {
        // 当前地图序号
        String label1 = "地图序号 ： " + this.map.mapLevel;
        // 当前地图名
        String label2 = "地图名称 ： " + this.map.bannerText;
        // 当前地图文件地址
        String label3 = "地图文件 ： " + (GameView.camera.mapName == null ? "null" : this.map.mapName + "a.dat");
        // 当前战斗背景
        String label4 = "战斗背景 ： " + this.map.enemyId;
        // 当前敌人等级
        String label5 = "敌人等级 ： " + this.map.enemyLevel;
        // 敌人类型
        String label6 = "敌人类型 ： " + shortsToString(this.map.items);
        // Six lines drawn 15 px apart after the panel; a null item list shows as "null" through
        // string concatenation.
        String[] labels = { label1, label2, label3, label4, label5, label6 };
        drawPanel( 0, anchor );
        for (int i = 0; i < labels.length; i++) 
            Painter.drawText(labels[i], 20 + xOffset, 30 + yOffset + i * 15, (byte) 2, 0xFFFFFF, anchor);

        // The left soft key is labelled only when the base tile layer is loaded, the same test
        // onKeyPressed uses before opening the map editor.
        String tip = this.map.tileLayers[0] == null ? "" : "全局地图";
        // 软键提示
        drawSoftKeys( tip, "返回", anchor );
    }

    /**
     * 将short数组转换为“A,B,C,”形式的字符串。
     * 
     * @param shorts
     * @return
     */
    private String shortsToString(short[] shorts) {
        // A null array returns null, an empty array returns "", and {3, 5} returns "3,5,", keeping
        // the trailing comma after each value.
        String result = null;
        if ( shorts != null ) {
            result = new String( "" );
            for ( int i = 0 ; i < shorts.length; i++ )
                result += shorts[i] + ",";
            return result;
        } else
            return result;
    }

    /**
     * 保存当前屏幕的视角，并将光标移动到(0,0)点。
     */

    private void saveCursor() {
        // The saved view is what the editor and placement pages restore through MapView.setView
        // when backed out with the right soft key.
        this.savedX = MapView.viewX;
        this.savedY = MapView.viewY;
        // Callers may overwrite the zeroed cursor right away; the spirit-info handler moves it
        // onto the actor's tile.
        this.cursorX = 0;
        this.cursorY = 0;
    }

    /**
     * 在地图的四个角落绘制当前光标位置/格子坐标，以及当前装饰/阻挡模式，方便用户读取信息。
     * 
     * @param anchor
     */

    private void drawCursorInfo(int anchor) {
        // Text is placed relative to viewX and viewY so it stays fixed on screen, while the cursor
        // and tile marks are drawn at map coordinates.
        Painter.drawText( "坐标 (" + this.cursorX + "," + this.cursorY + ")" ,
                MapView.viewX + 2, MapView.viewY + 2, (byte) 0, 0x000000, 0xE5D56F , anchor );
        // Tile coordinates come from integer division, so cursor (96, 48) with 16 px tiles reads
        // as tile (6, 3).
        Painter.drawText( "格子 (" + this.cursorX / MapView.tileWidth + "," + this.cursorY / MapView.tileHeight + ")" ,
                MapView.viewX + MapView.screenWidth - 2, MapView.viewY + 2, (byte) 6, 0x000000, 0xE5D56F , anchor );
        // 绘制当前绘图模式
        String[] modeIndicators = { "[#] 装饰", "[0] 阻挡", "[*] 网格" };
        // Labels stack upward from the bottom edge, 15 px apart, naming the #, 0 and * keys that
        // toggle showDecorations, showBlocking and showGrid.
        for ( int i = 0 ; i < modeIndicators.length; i++ )
            Painter.drawText( modeIndicators[i], MapView.viewX + 2, MapView.viewY + MapView.screenHeight - 2 - 15 * i, (byte) 2, 0x000000, 0xE5D56F , anchor );
    }

    /**
     * 以闪烁的红色方框在地图上标出视野内不可通行的格子。
     * 
     * @param anchor
     */

    private void drawMapGrid( int anchor ) {
        // 地图阻挡层格子坐标
        int tileIndex = (this.map.viewX / MapView.tileWidth)
                * this.map.mapSize[1] + this.map.viewY
                / MapView.tileHeight;
        // 可见的格子总长
        int rowLengthInView = MapView.screenWidth / MapView.tileWidth + 2;
        // Two extra tiles cover the partly visible tiles at both edges; a 320 px high view of 16
        // px tiles checks 20 + 2 = 22 tiles down each column, and a 240 px width checks 17
        // columns.
        int colLengthInView = MapView.screenHeight / MapView.tileHeight + 2;

        // 在这个范围内画多边
        for ( int i = 0 ; i < rowLengthInView; i++ ) {
            // 当前行开始的格子的序号
            int rowStartTileIndex = tileIndex + i * this.map.mapSize[1];
            // Starting at the top-left visible tile, each outer step advances one column
            // (mapSize[1] entries), and the inner loop walks down that column.
            for ( int index = rowStartTileIndex; index < rowStartTileIndex + colLengthInView; index++ ) {
                // Indices outside the base layer are skipped, so viewing near the map edge cannot
                // read past the array; tileLayers[0] must be non-null here.
                if ( index >= this.map.tileLayers[0].length || index < 0 )
                    continue;
                // Converts the column-major index back to pixels: column gives X, row gives Y.
                int X = (index / this.map.mapSize[1]) * MapView.tileWidth;
                int Y = (index % this.map.mapSize[1]) * MapView.tileHeight;
                // Passability is tested at the tile's centre pixel, so a tile is judged by its
                // middle only.
                if ( !this.map.canPass( X + MapView.tileWidth / 2, Y + MapView.tileHeight / 2 ) ) {
                    // The outline switches between red and pale yellow every 5 frames
                    // (frameCounter % 10 < 5).
                    Painter.drawRect(X, Y, MapView.tileWidth, MapView.tileHeight, false, (byte) 0, (frameCounter % 10 < 5) ? 0xFF0000 : 0xFFFF99 , anchor);
                }
            }
        }
    }

    /**
     * 绘制装饰标记（当前为空实现）。
     */

    private void drawDecorations() {

    }

    /**
     * 地图查看模式，显示光标、网格和阻挡，可用方向键移动光标。
     * 
     * @param g2
     */

    private void drawMapEditor(Graphics g2) {
        // The map is painted at the current view first, so every overlay drawn after it appears on
        // top.
        game.camera.drawViewport( g2, this.map.viewX, this.map.viewY );
        // Screen-fixed text uses a different anchor value than the map-space overlays drawn below.
        drawCursorInfo( 9999 );
        // 切换显示
        if ( this.showGrid )
            drawGridLines( 30 );
        // Each overlay is drawn only while its toggle is on; drawDecorations currently draws
        // nothing.
        if ( this.showBlocking )
            drawMapGrid( 30 );
        if ( this.showDecorations )
            drawDecorations();
        // The cursor is drawn last so it stays visible over the grid and the blocking marks.
        drawCursor( 9999 );
        // 按住方向键时，计数结束后每帧连续移动光标

        this.map.scrollTo( this.cursorX, this.cursorY);
        // The key press already stepped once; holding then counts repeatCounter down from 8, so
        // the 8th frame after the press is the first automatic step, and because the counter keeps
        // falling below zero, every later frame steps too.
        if ( this.movingUp ) {
            if ( -- this.repeatCounter <= 0 )
                this.cursorY -= this.map.tileHeight;
            // The clamp runs on every held frame, even frames without a step, keeping the cursor
            // off negative coordinates.
            this.cursorY = Math.max( 0, this.cursorY );
        }
        if ( this.movingDown ) {
            if ( -- this.repeatCounter <= 0 )
                this.cursorY += this.map.tileHeight;
            // The lowest allowed cursor row is the top of the last tile row; a map 30 tiles high
            // with 16 px tiles stops at 29 * 16 = 464.
            this.cursorY = Math.min( this.cursorY, ( this.map.mapSize[1] -1 ) * this.map.tileHeight );
        }
        if ( this.movingLeft ) {
            if ( -- this.repeatCounter <= 0 )
                this.cursorX -= this.map.tileWidth;

            this.cursorX = Math.max( 0, this.cursorX );
        }
        if ( this.movingRight ) {
            if ( -- this.repeatCounter <= 0 )
                this.cursorX += this.map.tileWidth;
            // The horizontal limit uses mapSize[0], the column count, while the vertical limit
            // uses mapSize[1].
            this.cursorX = Math.min( this.cursorX, ( this.map.mapSize[0] -1 ) * this.map.tileWidth );
        }
        // The left soft key is blank because this page has no left-key action.
        drawSoftKeys( "", "返回" ,9999);
    }

    /**
     * 在光标位置绘制闪烁的圆点。
     * 
     * @param anchor
     */

    private void drawCursor( int anchor ) {
        // An 8 by 8 filled circle drawn 4 px into the cursor's tile, switching colour every 2
        // frames.
        Painter.drawArc( this.cursorX + 4, this.cursorY + 4, 8, 8, 0, 360, true, (byte)0,
                ( frameCounter % 4 < 2) ? 0xFF0000 : 0xFFFF99 , anchor);
    }

    /**
     * 脚本事件查看画面。
     * 
     * @param xOffset
     * @param yOffset
     * @param anchor
     */

    private void drawEventList(int xOffset, int yOffset, int anchor) {
        // Panel first, then two headers and one page of rows.
        drawPanel( 0, anchor );

        // The two header columns land at x 60 and 180, the same x positions as the name and value
        // of each row below.
        String[] text = {"事件ID","事件值"};
        // 15 px rows with 14 rows per page take 210 px below the first row at y 50.
        int lineHeight = 15;
        for ( int i = 0 ; i < text.length; i++ )
            Painter.drawText( text[i], 60 + xOffset + i * 240 / 2, 30 + yOffset, (byte) 4, 0xE5D56F , anchor );
        
        // Only the page holding selectedIndex is drawn; with selectedIndex 20 and 25 flags, rows
        // 14 to 24 appear, placed by index % 14.
        for ( int index = this.selectedIndex / itemsPerPage * itemsPerPage; index< Math.min(this.selectedIndex / itemsPerPage * itemsPerPage + itemsPerPage, Config.flags.length) ;  index++ ) {
            // 第二页从14开始绘制
            Painter.drawText( "event[" + index + "] : " , 60 + xOffset , 50 + yOffset +  ( index % itemsPerPage ) * lineHeight, (byte) 4, 0xFFFFFF , anchor );
            // Zero values are drawn white and any other value green, so set flags stand out.
            Painter.drawText( Config.flags[index] + "" , 180 + xOffset ,50 + yOffset + ( index % itemsPerPage ) * lineHeight , (byte) 4, Config.flags[index] == 0 ? 0xFFFFFF : 0x33FF33 , anchor );
        }

        // The selection bar sits 8 px below the top of the selected row (50 + 8 = 58), using the
        // row within the page.
        Painter.drawRect( 10 + xOffset ,
                +58 + yOffset+ this.selectedIndex % itemsPerPage * lineHeight, 200, 1, true, (byte) 2, 0xFFFFFF ,anchor );

        // 当前页数
        Painter.drawText( this.selectedIndex + " / " +  Config.flags.length , 120 + xOffset, 320 - 10 + yOffset, (byte) 4, 0xFFFFFF , anchor );
        // The previous-page marker shows whenever selectedIndex is past the first page; both
        // markers blink, white only on every third frame.
        if ( this.selectedIndex >= itemsPerPage )// 上一页
            Painter.drawText( "<<", 60 + xOffset, 320 - 10 + yOffset, (byte) 4, (frameCounter % 3 == 0) ?  0xFFFFFF : 0xFF0000 , anchor );
        // The next-page marker stays on while a page follows the one holding selectedIndex.
        if ( this.selectedIndex / itemsPerPage * itemsPerPage + itemsPerPage < Config.flags.length  )// 下一页
            Painter.drawText( ">>", 180 + xOffset, 320 - 10 + yOffset, (byte) 4, (frameCounter % 3 == 0) ?  0xFFFFFF : 0xFF0000 , anchor );
        // 按住时的行为
        if ( this.movingUp ) {
            // Held-key stepping works as on the map editor; each step moves one flag, and the
            // clamp below runs every held frame.
            if ( -- this.repeatCounter <= 0 )
                this.selectedIndex = this.selectedIndex - 1;
            this.selectedIndex = Math.max( 0, this.selectedIndex );
        }
        // Holding down stops at the last flag index, Config.flags.length - 1.
        if ( this.movingDown ) {
            if ( -- this.repeatCounter <= 0 )
                this.selectedIndex = this.selectedIndex + 1;
            this.selectedIndex = Math.min( this.selectedIndex ,  Config.flags.length - 1);
        }
        // 软键提示
        drawSoftKeys( "修改", "返回", anchor );
    }

    /**
     * 精灵列表（子菜单 3）：
     * - 列举精灵名称、可见性、整格对齐状态，标记“*”表示当前控制精灵。
     */

    private void drawSpiritList(int xOffset, int yOffset, int anchor ) {
        // Nothing is drawn while no actors exist; the main menu opens this page only when
        // hasSpirits is true.
        if ( GameView.actors == null )
            return;
        drawPanel( 0, anchor );
        // All actors are listed at 15 px per row with no paging, starting at y 50.
        int lineHeight = 15;
        // 绘制角色信息
        String[] text = {"精灵ID","名称","可见","整格"};
        // Headers at x 50, 100, 150 and 200 line up with the four columns drawn in the loop.
        for ( int i = 0 ; i < text.length; i++ )
            Painter.drawText( text[i], 50 + xOffset + i * 50, 30 + yOffset, (byte) 4, 0xE5D56F , anchor );

        // Row order is array order, so the drawn number is the index that GameView.currentActor
        // and selectedSpirit use.
        for ( int i = 0 ; i < GameView.actors.length; i++ ) {
            // 精灵序号

            Painter.drawText( i + "", 50 + xOffset , 50 + yOffset + i * lineHeight, (byte) 4, 0xFFFFFF , anchor );
            // 精灵名

            Painter.drawText( GameView.actors[i].name, 100 + xOffset , 50 + yOffset + i * lineHeight, (byte) 4, 0xFFFFFF , anchor );
            // 精灵可见

            Painter.drawText( GameView.actors[i].active + "", 150 + xOffset , 50 + yOffset + i * lineHeight, (byte) 4, 0xFFFFFF , anchor );
            // 精灵对齐

            Painter.drawText( isAligned( GameView.actors[i] ) + "", 200 + xOffset, 50 + yOffset + i
                    * lineHeight, (byte) 4, isAligned( GameView.actors[i] ) ? 0xFFFFFF : 0xFF0000 , anchor );
        }
        // Reminds that key 0 makes the selected row the controlled actor.
        Painter.drawText( "[0]设置当前控制精灵", 120 + xOffset, 320 - fontHeight / 2 - 2 + yOffset, (byte) 4,
                0xFFFFFF , anchor );
        // The asterisk marks GameView.currentActor, not the selection, and blinks every frame.
        Painter.drawText( "*", 30 + xOffset , 50 + yOffset + GameView.currentActor * lineHeight, (byte) 4, (frameCounter % 2 == 0) ?  0xFFFFFF : 0xFF0000 , anchor );
        // The bar follows selectedIndex 8 px below its row, the same way as on the event list.
        Painter.drawRect( 10 + xOffset , +58 + yOffset+ this.selectedIndex * lineHeight, 220, 1, true, (byte) 2, 0xFFFFFF , anchor);
        // The left soft key opens the detail page for the selected actor.
        drawSoftKeys( "查看", "返回", anchor );
    }

    /**
     * 判断精灵是否格子对齐
     * @param sprite
     * @return 
     */
    boolean isAligned(Fighter sprite) {
        // Aligned means both pixel coordinates are whole multiples of the tile size; with 16 px
        // tiles, posX 48 is aligned and 50 is not.
        return (sprite.posX % MapView.tileWidth == 0)
                && (sprite.posY % MapView.tileHeight == 0);
    }

    /**
     * 精灵属性。
     * 
     * @param actor
     * @param xOffset
     * @param yOffset
     * @param anchor
     */

    private void drawSpiritInfo(Fighter actor, int xOffset, int yOffset,int anchor) {
        // 精灵的面向
        String[] directions = { "上", "右", "下", "左" };

        // Eight fixed lines. facing indexes the four-entry direction table (up, right, down,
        // left), so it must be 0 to 3. The reach line adds a warning when reach is at least one
        // tile width.
        String[] text = new String[8];

        // slot is shown as stored on the actor, which may differ from its list index.
        text[0] = "序号 ： " + actor.slot;
        // 精灵的坐标
        text[1] = "坐标 ： (" + actor.posX + " , " + actor.posY + ")" + "("+ actor.posX / MapView.tileWidth + " , " + actor.posY / MapView.tileHeight +")";
        // 精灵的面向
        text[2] = "面向 ： " + directions[actor.facing];
        // 精灵的状态
        text[3] = "状态 ： " + actor.actionState;
        // 精灵的步长
        text[4] = "步长 ： " + actor.reach + " 像素"  + (actor.reach >= MapView.tileWidth ? "（值过大）" : "");
        
        // The behaviour and image lines show raw actor fields.
        text[5] = "行动 ： " + actor.aiType;
        // The image name is built from charId, so charId 3 shows as s3.png.
        text[6] = "图片 ： s" + actor.charId + ".png";
        // frameIndex is shown as stored.
        text[7] = "索引 ： " + actor.frameIndex;
        // Lines are built before the panel is drawn, then painted on top of it.
        drawPanel( 0, anchor );

        // Lines are 15 px apart starting at y 30.
        for ( int i = 0 ; i < text.length; i++ )
            Painter.drawText( text[i], 20 + xOffset, 30 + i * 15 + yOffset, (byte) 2, 0xFFFFFF , anchor );

        // The left soft key leads to placing this actor on the map.
        drawSoftKeys( "设置", "返回",anchor );
    }

    /**
     * 放置精灵
     * 
     * @param g2
     */

    private void drawPlacementScreen(Graphics g2) {
        // Same map backdrop as the editor, drawn at the current view.
        game.camera.drawViewport( g2, this.map.viewX, this.map.viewY );
        // The same two coordinate readouts as drawCursorInfo, without the mode labels, because
        // this page has no toggles.
        Painter.drawText( "坐标 (" + this.cursorX + "," + this.cursorY + ")" ,
                MapView.viewX + 2, MapView.viewY + 2, (byte) 0, 0x000000, 0xE5D56F , 9999 );
        // Tile coordinates come from integer division, as on the editor.
        Painter.drawText( "格子 (" + this.cursorX / MapView.tileWidth + "," + this.cursorY / MapView.tileHeight + ")" ,
                MapView.viewX + MapView.screenWidth - 2, MapView.viewY + 2, (byte) 6, 0x000000, 0xE5D56F , 9999 );
        // 绘制当前精灵可见状态
        Painter.drawText( "[0] " + (GameView.actors[this.selectedSpirit].active ? "可见" : "隐藏" ), MapView.viewX + MapView.screenWidth / 2, MapView.viewY + MapView.screenHeight - fontHeight / 2 - 2, (byte) 4, 0x000000, 0xE5D56F , 9999 );
        // 绘制地图网格
        drawGridLines( 30 );
        // Blocking marks and the grid are always drawn here, whatever the editor toggles hold.
        drawMapGrid( 30 );
        // Called as on the editor; it has no drawing in its body.
        drawDecorations();

        // 绘制光标并且移动到中间
        drawCursor( 9999 );
        // The view follows the cursor before the held-key step, as on the editor.
        this.map.scrollTo( this.cursorX, this.cursorY );

        // Held movement follows the same countdown and clamps as drawMapEditor.
        if ( this.movingUp ) {
            if ( -- this.repeatCounter <= 0 )
                this.cursorY -= this.map.tileHeight;
            this.cursorY = Math.max( 0, this.cursorY );
        }
        if ( this.movingDown ) {
            if ( -- this.repeatCounter <= 0 )
                this.cursorY += this.map.tileHeight;
            this.cursorY = Math.min( this.cursorY, ( this.map.mapSize[1] -1 ) * this.map.tileHeight );
        }
        if ( this.movingLeft ) {
            if ( -- this.repeatCounter <= 0 )
                this.cursorX -= this.map.tileWidth;

            this.cursorX = Math.max( 0, this.cursorX );
        }
        if ( this.movingRight ) {
            if ( -- this.repeatCounter <= 0 )
                this.cursorX += this.map.tileWidth;
            this.cursorX = Math.min( this.cursorX, ( this.map.mapSize[0] -1 ) * this.map.tileWidth );
        }
        // Left confirms the placement and right cancels it, as handled in onKeyPressed.
        drawSoftKeys(  "确定放置" , "返回" , 9999);
    }

    /**
     * 系统信息。
     * 
     * @param xOffset
     * @param yOffset
     * @param anchor
     */

    private void drawSystemInfo(int xOffset, int yOffset,int anchor) {
        // Read-only page: only the right soft key is handled.
        drawPanel( 0, anchor );
        // Seven rows drawn 15 px apart, read fresh from Config, MainCanvas and the owning view on
        // every frame.
        String[] strings = { 
                "玩家控制权: " + Config.playerControl,
                "系统事件: " + MainCanvas.textMode,
                "当前脚本事件: " + Config.scriptEvent,
                "当前全局事件: " + Config.globalEvent,
                "temp : " + Config.temp,
                "焦点精灵ID: " + game.currentActor,
                "其他1: "
        };
        // Rows start at y 30 below the panel top.
        for ( int i = 0 ; i < strings.length; i++ ) 
            Painter.drawText(strings[i], 20 + xOffset, 30 + yOffset + i * 15, (byte) 2, 0xFFFFFF, anchor);
        // No left label, since this page has no left-key action.
        drawSoftKeys( "", "返回", anchor );
    }

    /**
     * 绘制监控选项设置界面（内存监视、精灵标记、游戏速度、地图网格、触雷开关）。
     */

    private void drawMonitorSettings(int xOffset, int yOffset,int anchor) {
        // Five option rows are drawn from y 50 at 15 px spacing.
        drawPanel( 0, anchor );
        // The bar and the description below both use selectedIndex, which the key handler wraps
        // within the five options.
        int lineHeight = 15;
        // 绘制每项
        for ( int i = 0 ; i < monitorLabels.length; i++ ) {
            // Labels at x 80 and their on or off state at x 160.
            Painter.drawText( monitorLabels[i] , 80 + xOffset, 50 + yOffset + i * lineHeight, (byte) 4, 0xFFFFFF , anchor );
            // The state comes straight from monitorEnabled, flipped by the confirm keys.
            Painter.drawText( monitorEnabled[i] ? "开启" : "关闭" , 160 + xOffset, 50 + yOffset + i * lineHeight, (byte) 4, 0xFFFFFF , anchor );
        }
        //绘制选中项
        Painter.drawRect( 10 + xOffset ,
                +58 + yOffset+ this.selectedIndex * lineHeight, 220, 1, true, (byte) 2, 0xFFFFFF ,anchor );
        // description
        Painter.drawText( monitorDescriptions[this.selectedIndex] , 20 + xOffset , 240 + yOffset , (byte) 2, 0xFFF8A9 ,anchor );
        // Left toggles the selected option and right returns to the main page.
        drawSoftKeys( "确定", "返回", anchor );
    }

    /**
     * 根据开启的监控选项在画面上绘制调试信息
     * 
     * @param xOffset
     * @param yOffset
     * @param anchor
     */

    public void drawMonitorOverlay( int xOffset, int yOffset,int anchor) {
        // frameCounter is advanced here as well as in draw, so when both run in one frame the
        // blink effects move two steps.
        frameCounter ++;
            
        if ( MainCanvas.globalTick % 100 >= 90 && MainCanvas.globalTick % 100 <= 100) {
        }
        // 内存信息

        if ( this.monitorEnabled[0] ) {
            // Both figures come from Runtime in bytes and are read fresh on each frame.
            Painter.drawText( "总内存: " + Runtime.getRuntime().totalMemory(), 5 + xOffset, 10+ yOffset, (byte) 0, 0xFF0000, anchor );
            // Drawn 20 px below the total.
            Painter.drawText( "剩余内存: " + Runtime.getRuntime().freeMemory(), 5 + xOffset, 10+ yOffset + 20, (byte) 0, 0xFF0000, anchor );
            // Shows Painter.drawCount as it stands when the overlay runs.
            Painter.drawText( "绘图次数: " + Painter.drawCount, 5 + xOffset, 10 + yOffset + 20 + 20, (byte) 0, 0xFF0000, anchor );
        }

        // 仅在游戏状态（7）下标记精灵ID
        if ( this.monitorEnabled[1] && game.actors != null && MainCanvas.currentState == 7 ) {
            // IDs are drawn only in state 7 and only when actors exist; each label is the actor's
            // array index.
            int spLen =  game.actors.length;
            for ( int i = 0 ; i < spLen; i++ ) {
                // The index is drawn rather than slot, so it matches the spirit list numbering.
                String spiritId = i + "";
                // Placed 4 px right of the actor's position in map coordinates, blinking every 2
                // frames.
                Painter.drawText( spiritId, game.actors[i].posX + 4, game.actors[i].posY, (byte) 2,
                        0x000000, (frameCounter % 4 < 2) ? 0xFF0000 : 0xFFFF99 , anchor);
            }

            
        }
        // Shows the current GMIDlet.fpsLimit, which adjustSpeed changes while this option is on.
        if ( this.monitorEnabled[2] ) {
            Painter.drawText( "线程: " + GMIDlet.fpsLimit, 240 - 3 + xOffset, 10 + yOffset, (byte) 6, 0xFF0000, anchor );
        }
        // The grid overlay is drawn only in state 7.
        if ( this.monitorEnabled[3] && MainCanvas.currentState == 7) {
            drawGridLines( 30 );
        }
    }

    /**
     * 在整个地图中绘制网格。
     * 
     * @param anchor
     */

    private void drawGridLines(int anchor ) {
        // 绘制竖线
        for ( int i = 0 ; i < this.map.mapSize[0]; i += 2 )
            Painter.drawRect(this.map.tileWidth * i, 0, this.map.tileWidth, this.map.tileHeight * this.map.mapSize[1],
                    false, (byte) 0, 0xFF, anchor);
        // 绘制横线
        for ( int i = 0 ; i < this.map.mapSize[1]; i += 2 )
            Painter.drawRect(0, this.map.tileHeight * i, this.map.tileWidth * this.map.mapSize[0], this.map.tileHeight,
                    false, (byte) 0, 0xFF, anchor);
    }

    /**
     * 调整游戏速度，按1、3键在预设的速度值之间切换
     * 
     * @param key
     */

    public void adjustSpeed( int key ) {
        // Keys do nothing unless the game-speed option is on.
        if ( !this.monitorEnabled[2] )
            return;
        // Key 1 moves one step down the table and stops at index 0 (30); key 3 moves one step up
        // and stops at the last index (1000).
        if ( key == Canvas.KEY_NUM1 ) {               
            // Starting at index 1, one press of 1 gives index 0 and writes 30; further presses
            // keep writing 30.
            this.speedIndex = (this.speedIndex == 0) ? 0 : (byte)(this.speedIndex - 1);                
            // The value is written on every press, even when the index did not change.
            GMIDlet.fpsLimit = this.speedValues[speedIndex];
        }
        else if ( key == Canvas.KEY_NUM3 ) {
            // Starting at index 1, two presses of 3 reach index 3 and set fpsLimit to 90.
            this.speedIndex = (this.speedIndex == this.speedValues.length-1) ? (byte)(this.speedValues.length - 1) : (byte)(this.speedIndex + 1);
            // Written the same way as for key 1.
            GMIDlet.fpsLimit = this.speedValues[speedIndex];
        }
    }

    /**
     * 按当前子菜单绘制对应画面。
     * 
     * @param g
     * @param xOffset
     * @param yOffset
     * @param anchor2
     */

    public void draw(Graphics g, int xOffset, int yOffset, int anchor2 ) {
        // Every blink effect reads this counter, so they advance only when the menu is drawn.
        frameCounter ++;
        // Each frame paints exactly one page; pages not listed, and PAGE_EVENT_EDIT, paint
        // nothing.
        switch ( this.currentPage ) {
        case PAGE_MAIN :
            drawMainMenu(xOffset,yOffset,anchor2);
            break;
        case PAGE_LEVEL_SELECT :
            drawLevelSelect(xOffset,yOffset,anchor2);
            break;
        case PAGE_EVENT_LIST :
            drawEventList(xOffset,yOffset,anchor2);
            break;
        case PAGE_EVENT_EDIT :
            break;
        case PAGE_MAP_INFO :
            drawMapInfo(xOffset,yOffset,anchor2);
            break;
        case PAGE_SPIRIT_LIST :
            drawSpiritList(xOffset,yOffset,anchor2);
            break;
        case PAGE_SPIRIT_INFO :
            // selectedSpirit was set from the list row before setPage cleared selectedIndex, so
            // this still names the chosen actor.
            drawSpiritInfo(GameView.actors[this.selectedSpirit], xOffset, yOffset ,anchor2);
            break;
        case PAGE_PLACE_SPIRIT :
            // The map pages take the Graphics object because they paint the map viewport
            // themselves.
            drawPlacementScreen(g);
            break;
        case PAGE_SYSTEM_INFO :
            drawSystemInfo(xOffset,yOffset,anchor2);
            break;
        case PAGE_MONITOR :
            drawMonitorSettings(xOffset,yOffset,anchor2);
            break;
        case PAGE_MAP_EDITOR :
            // Map editor, drawn with the live Graphics object.
            drawMapEditor(g);
            break;
        case PAGE_MEMORY_MONITOR:
            // 内存监控页面
            drawMemoryMonitor(xOffset, yOffset,anchor2);
            break;
        }
    }

    // ---- 键盘事件处理 ----
    // 负数键值：-1上 -2下 -3左 -4右 -5确认 -6左软键 -7右软键
    /**
     * 按键弹起处理。
     * 
     * @param keyCode
     */

    public void onKeyReleased( int keyCode ) {
        // Only pages with held movement react to a release; elsewhere a release changes nothing.
        switch ( this.currentPage ) { 

        case PAGE_EVENT_LIST:
        case PAGE_EVENT_EDIT:
        // The memory monitor shares the event list's vertical hold handling.
        case PAGE_MEMORY_MONITOR:
            switch ( keyCode ) {
            case -2:
            case Canvas.KEY_NUM8:
                this.movingDown = false;
                // Restoring 8 gives the next hold the same delay before repeating.
                this.repeatCounter = 8;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                this.movingUp = false;
                this.repeatCounter = 8;
                break;
            }
        break;
        case PAGE_MAP_EDITOR :
        case PAGE_PLACE_SPIRIT:
            switch ( keyCode ) {
            // The map pages also track left and right holds, each restoring the shared counter.
            case -4: case Canvas.KEY_NUM6:
                this.movingRight = false;
                this.repeatCounter = 8;
                break;
            case -3: case Canvas.KEY_NUM4:
                this.movingLeft = false;
                this.repeatCounter = 8;
                break;
            case -2:case Canvas.KEY_NUM8:
                this.movingDown = false;
                this.repeatCounter = 8;
                break;
            case -1: case Canvas.KEY_NUM2:
                this.movingUp = false;
                this.repeatCounter = 8;
                break;
            }
            break;
        }
    }

    /**
     * 按键按下处理（切换页面或交互）。
     * 
     * @param keyCode
     */

    public void onKeyPressed( int keyCode ) {
        // Negative codes are the directional and soft keys listed above; the numeric pad keys
        // mirror the directions (2 up, 8 down, 4 left, 6 right, 5 confirm).
        switch ( this.currentPage ) {
        case PAGE_MAIN :
            switch ( keyCode ) {
            // Only menuOpen is cleared; currentPage stays PAGE_MAIN for the next time the menu
            // opens.
            case -7:
                // 退出菜单
                menuOpen = false;
                break;
            case -1: case Canvas.KEY_NUM2:
                // Wraps around: up from item 0 selects item 9, and down from item 9 selects item
                // 0.
                this.selectedIndex = (this.selectedIndex == 0) ? (byte)(mainMenuItems.length - 1) : (byte)(this.selectedIndex - 1);
                break;
            case -2: case Canvas.KEY_NUM8:
                this.selectedIndex = (this.selectedIndex == mainMenuItems.length - 1) ? 0 : (byte)(this.selectedIndex + 1);
                break;
            // Left soft key, centre key and 5 all confirm the selected item.
            case -6: case -5: case Canvas.KEY_NUM5:
                switch ( this.selectedIndex ) {
                case 0 :
                    // setPage also resets selectedIndex, so the new page starts at its first row.
                    setPage( PAGE_EVENT_LIST );
                    break;
                case 1 :
                    setPage( PAGE_LEVEL_SELECT );
                    break;
                case 2 :
                    setPage( PAGE_MAP_INFO );
                    break;
                // With no actors loaded, confirming this item does nothing and the menu stays on
                // the main page.
                case 3 :
                    // 初始可能为null，不能查看精灵属性
                    if ( hasSpirits() )
                        setPage( (byte) PAGE_SPIRIT_LIST );
                    break;
                case 4 :
                    setPage( (byte) PAGE_SYSTEM_INFO );
                    break;
                case 5 :
                    setPage( (byte) PAGE_MONITOR );
                    break;
                case 6 :
                    // 增加金钱
                    drawPanel( 0xFFFFFF, 10000 );
                    // Adds 10000 gold on every confirm, with no upper limit in this code.
                    GameView.gold += 10000;
                    break;
                // Experience goes to actors[0], not to the currently controlled actor, and only
                // when actors exist.
                case 7:
                    // 增加经验
                    if ( GameView.actors != null )
                        GameView.actors[0].exp += 10000;
                    break;
                // Toggles animRate of the controlled actor through toggleMoveSpeed.
                case 8:
                    // 更改当前控制精灵的移速
                    toggleMoveSpeed();
                    break;
                // Opens the memory log at its first entry.
                case 9 :
                    setPage( (byte) PAGE_MEMORY_MONITOR );
                }
                break;
            }
            break;
        // 脚本事件
        case PAGE_EVENT_LIST:
            switch ( keyCode ) {
            case -3: case Canvas.KEY_NUM4:
                // Moves back a whole page, so 20 becomes 6 and 5 becomes max(0, -9) = 0.
                this.selectedIndex -= this.itemsPerPage;
                this.selectedIndex = Math.max(0, this.selectedIndex);
                break;
            case -4: case Canvas.KEY_NUM6:
                this.selectedIndex += this.itemsPerPage;
                // Moves forward a page, clamped to the last flag, so 20 of 25 flags becomes 24.
                this.selectedIndex = Math.min(Config.flags.length - 1, this.selectedIndex);
                break;
            case -5: case Canvas.KEY_NUM5:
                // Toggles between 0 and 1; any nonzero value becomes 0.
                Config.flags[this.selectedIndex] = (byte)(Config.flags[this.selectedIndex]==0 ?  1 : 0);
                break;
            case -1: case Canvas.KEY_NUM2:
                // Steps once immediately; later steps come from the draw loop while movingUp stays
                // set.
                this.movingUp = true;
                if ( this.repeatCounter != 0 )
                    this.selectedIndex = (this.selectedIndex == 0) ? 0 : ( this.selectedIndex - 1);    
                break;
            case -2: case Canvas.KEY_NUM8:
                this.movingDown = true;
                // The immediate step is skipped only when repeatCounter is exactly 0.
                if ( this.repeatCounter != 0)
                    this.selectedIndex = (this.selectedIndex == Config.flags.length-1) ? Config.flags.length-1 : this.selectedIndex + 1;                   
                break;
            case -7:
                // Returning to the main page resets selectedIndex, so the event list reopens at
                // index 0.
                setPage( (byte) PAGE_MAIN );
                break;
            }
            break;
        // 地图信息
        case PAGE_MAP_INFO :
            switch ( keyCode ) {
            case -6: case -5: case Canvas.KEY_NUM5:
                // The editor opens only when the base tile layer is loaded; the view is saved
                // first so backing out can restore it.
                if ( MapView.tileLayers[0] != null ) {
                    saveCursor();
                    this.setPage( (byte) PAGE_MAP_EDITOR );
                }
                break;

            case -7:
                setPage( (byte) PAGE_MAIN );
                break;
            }
            break;
        // 选择关卡
        case PAGE_LEVEL_SELECT :
            switch ( keyCode ) {
            case -1: case Canvas.KEY_NUM2:
                // Up raises the selected digit with 9 wrapping to 0; down lowers it with 0
                // wrapping to 9.
                this.levelDigits[this.selectedIndex] = (this.levelDigits[this.selectedIndex] == 9) ? 0 : (this.levelDigits[this.selectedIndex] + 1);
                break;
            case -2: case Canvas.KEY_NUM8:
                this.levelDigits[this.selectedIndex] = (this.levelDigits[this.selectedIndex] == 0) ? 9 : (this.levelDigits[this.selectedIndex] - 1);
                break;
            case -3: case Canvas.KEY_NUM4:
                // Left and right move between the three digits, wrapping at both ends.
                this.selectedIndex = (this.selectedIndex == 0) ? (byte)(this.levelDigits.length - 1) : (byte)(this.selectedIndex -1);
                break;
            case -4: case Canvas.KEY_NUM6:
                this.selectedIndex = (this.selectedIndex == this.levelDigits.length - 1) ? 0 : (byte)(this.selectedIndex +1);
                break;
            case -6: case -5: case Canvas.KEY_NUM5:
                // The target coordinates are set to -1 before the script whose number the digits
                // spell is queued; digits {0, 1, 2} queue 12.
                GameView.targetX = -1;
                GameView.targetY = -1;
                GameView.targetZ = -1;
                GameView.queueScript( this.digitsToNumber( this.levelDigits ) );
                // The menu closes right after queueing the level script.
                menuOpen = false;
                break;
            case -7:
               setPage( (byte) PAGE_MAIN );
               break;
            }
            break;
        // 精灵列表
        case PAGE_SPIRIT_LIST :
            switch ( keyCode ) {
            case -2: case Canvas.KEY_NUM8:
                // Wraps over the actor list; this page opens only when actors exist.
                this.selectedIndex = (this.selectedIndex == GameView.actors.length - 1) ? 0 : (this.selectedIndex +1);
                break;
            case -1: case Canvas.KEY_NUM2:
                this.selectedIndex = (this.selectedIndex == 0) ? (GameView.actors.length - 1) : (this.selectedIndex -1);
                break;
            case -6: case -5: case Canvas.KEY_NUM5:
                // 查看精灵
                this.selectedSpirit = (byte)this.selectedIndex;
                this.setPage( (byte) PAGE_SPIRIT_INFO );
                break;
            case Canvas.KEY_NUM0:
                // 设置当前控制的精灵
                GameView.currentActor = (byte)this.selectedIndex;
                break;
            case -7:
                setPage( (byte) PAGE_MAIN );
                break;
            }
            break;
        // 精灵属性
        case PAGE_SPIRIT_INFO :
            switch ( keyCode ) {
            case -6: case -5: case Canvas.KEY_NUM5:
                // The view is saved before the cursor is overwritten, so cancelling placement
                // restores this view.
                saveCursor();

                // 光标对齐到精灵所在格子的上方一格
                this.cursorX = (GameView.actors[selectedSpirit].posX / MapView.tileWidth)
                *MapView.tileWidth;
                // The cursor snaps to the actor's tile and goes one tile higher; with 16 px tiles,
                // posY 100 becomes 96 - 16 = 80, and confirming adds the tile back, so posY ends
                // at 96.
                this.cursorY = (GameView.actors[selectedSpirit].posY
                        / MapView.tileHeight * MapView.tileHeight)
                        - MapView.tileHeight;
                this.setPage( (byte) PAGE_PLACE_SPIRIT );
                break;
            case -7:
                // Backs out to the list, whose selection resets to row 0.
                this.setPage( (byte) PAGE_SPIRIT_LIST );
                break;
            }
            break;
        // 系统信息
        case PAGE_SYSTEM_INFO :
            switch ( keyCode ) {
            case -7:
                setPage( (byte) PAGE_MAIN);
                break;
            }
            break;
        case PAGE_MONITOR:
            switch ( keyCode ) {
            case -7:
                setPage( (byte) PAGE_MAIN );
                break;
            case -1: case Canvas.KEY_NUM2:
                // Up and down wrap over the five options.
                this.selectedIndex = (this.selectedIndex == 0) ? (byte)(monitorLabels.length-1) : (byte)(this.selectedIndex - 1);
                break;
            case -2: case Canvas.KEY_NUM8:
                this.selectedIndex = (this.selectedIndex == monitorLabels.length-1) ? 0 : (byte)(this.selectedIndex + 1);
                break;
            case -6: case -5: case Canvas.KEY_NUM5:
                // Flips the selected option; drawMonitorOverlay and adjustSpeed read it from the
                // next call on.
                this.monitorEnabled[this.selectedIndex] = !this.monitorEnabled[this.selectedIndex];
                break;
            }
            break;
        // 编辑模式
        case PAGE_MAP_EDITOR :
            switch ( keyCode ) {
            case -2: case Canvas.KEY_NUM8:
                // 光标向下移动
                this.movingDown = true;
                // Steps down one tile right away unless the cursor already sits on the last row;
                // held stepping continues in drawMapEditor.
                if ( this.repeatCounter != 0)
                    this.cursorY = ( this.cursorY == (this.map.mapSize[1]-1) * this.map.tileHeight) ? (this.map.mapSize[1]-1) * this.map.tileHeight  : this.cursorY + this.map.tileHeight;                   
                break;
            case -1: case Canvas.KEY_NUM2:
                this.movingUp = true;
                if ( this.repeatCounter != 0 )
                    this.cursorY = (this.cursorY == 0) ? 0 : (this.cursorY- this.map.tileHeight);    
                break;
            case -4: case Canvas.KEY_NUM6:
                // 光标向右移动
                this.movingRight = true;
                // Same immediate step to the right, stopping at the last column.
                if ( this.repeatCounter != 0 )                   
                    this.cursorX = ( this.cursorX == (this.map.mapSize[0]-1) * this.map.tileWidth) ? (this.map.mapSize[0]-1) * this.map.tileWidth : this.cursorX + this.map.tileWidth;                   
                break;
            case -3: case Canvas.KEY_NUM4:
                // 光标向左移动
                this.movingLeft = true;
                if ( this.repeatCounter != 0 )
                    this.cursorX = (this.cursorX == 0) ? 0 : (this.cursorX- this.map.tileWidth);    
                break;
            case -7:
                // Returns to the map info page and restores the view saved on entry.
                setPage( (byte) PAGE_MAP_INFO );
                MapView.setView( savedX, savedY );
                break;
                // 绘制模式
            case Canvas.KEY_NUM0:
                // 0 toggles blocking marks, # decorations and * the grid, matching the labels
                // drawn by drawCursorInfo.
                this.showBlocking = !this.showBlocking;
                break;
            case Canvas.KEY_POUND:
                this.showDecorations = !this.showDecorations;
                break;
            case Canvas.KEY_STAR:
                this.showGrid = !this.showGrid;
                break;
            }
            break;
        case PAGE_PLACE_SPIRIT :
            switch ( keyCode ) {
            case -6: case -5: case Canvas.KEY_NUM5:
                // 根据游标设置精灵位置

                GameView.actors[this.selectedSpirit].posX = this.cursorX;
                // The actor goes one tile below the cursor, undoing the one-tile lift applied when
                // the cursor was placed; posX takes the cursor's x unchanged.
                GameView.actors[this.selectedSpirit].posY = this.cursorY
                        + this.map.tileHeight;
                // After returning to the list, the view is centred on the actor's new position.
                this.setPage( (byte) PAGE_SPIRIT_LIST );
                this.map.centerOn( this.cursorX , this.cursorY + this.map.tileHeight );
                break;
            case -7:
                this.setPage( (byte) PAGE_SPIRIT_LIST );
                // Cancelling leaves the actor in place and restores the view saved on entry.
                MapView.setView( savedX, savedY );
                break;
            case -1: case Canvas.KEY_NUM2:
                this.movingUp = true;
                // The same exactly-zero rule as the other direction keys, written as an early
                // break.
                if ( this.repeatCounter == 0)
                    break;
                this.cursorY = (this.cursorY == 0) ? 0 : (this.cursorY- this.map.tileHeight);                    
                break;
            case -2: case Canvas.KEY_NUM8:
                this.movingDown = true;
                if ( this.repeatCounter != 0)
                    this.cursorY = ( this.cursorY == (this.map.mapSize[1]-1) * this.map.tileHeight) ? (this.map.mapSize[1]-1) * this.map.tileHeight  : this.cursorY + this.map.tileHeight;                   
                break;
            case -4: case Canvas.KEY_NUM6:
                this.movingRight = true;
                if ( this.repeatCounter != 0 )                   
                    this.cursorX = ( this.cursorX == (this.map.mapSize[0]-1) * this.map.tileWidth) ? (this.map.mapSize[0]-1) * this.map.tileWidth : this.cursorX + this.map.tileWidth;                   
                break;
            case -3: case Canvas.KEY_NUM4:
                this.movingLeft = true;
                if ( this.repeatCounter != 0 )
                    this.cursorX = (this.cursorX == 0) ? 0 : (this.cursorX- this.map.tileWidth);    
                break;
                // 精灵可见
            case Canvas.KEY_NUM0:
                // Flips the selected actor's active flag; the page's bottom label shows the new
                // state on the next frame.
                GameView.actors[selectedSpirit].active = !GameView.actors[selectedSpirit].active;
                break;
            }
            break;
        case PAGE_MEMORY_MONITOR:
            // Reading the log size here means paging is clamped to the current log length; up and
            // down step once here and repeat from the held-key logic in the draw method.
            int listSize = memoryLog.size();
            switch ( keyCode ) {
            case -1: case Canvas.KEY_NUM2:
                this.movingUp = true;
                if ( this.repeatCounter != 0 )
                    this.selectedIndex = Math.max(0, this.selectedIndex - 1);
                break;
            case -2: case Canvas.KEY_NUM8:
                this.movingDown = true;
                if ( this.repeatCounter != 0 )
                    this.selectedIndex = Math.min(listSize-1, this.selectedIndex + 1);
                break;
            case -3: case Canvas.KEY_NUM4:
                // Page left, so 20 becomes 6 and anything below 14 becomes 0.
                this.selectedIndex = Math.max(0, this.selectedIndex - this.itemsPerPage);
                break;
            case -4: case Canvas.KEY_NUM6:
                // Page right, clamped to the last entry.
                this.selectedIndex = Math.min(listSize-1, this.selectedIndex + this.itemsPerPage);
                break;
            case -7:
                setPage( (byte) PAGE_MAIN );
                break;
            }
        }
    }

    /**
     * 切换到指定子菜单并重置选中项。
     * 
     * @param pageIndex 
     */

    public void setPage( byte pageIndex ) {
        // Setting menuOpen makes any page switch also keep the menu open.
        menuOpen = true;
        currentPage = pageIndex;
        // Every page starts at index 0, which is in range for every page's list as long as that
        // list is not empty.
        selectedIndex = 0;
    }

    /**
     * 绘制覆盖整个屏幕的背景面板。
     * 
     * @param color 
     * @param anchor
     */

    private void drawPanel( int color, int anchor ) {
        // Covers the screen plus 20 px above and 20 px below, starting at the view origin so it
        // follows the camera.
        Painter.drawRect( MapView.viewX, MapView.viewY - 20, MapView.screenWidth, MapView.screenHeight + 40, true, (byte) 0, color,
                anchor);
    }

    /**
     * 绘制软键。
     * 
     * @param left
     * @param right
     * @param anchor
     */

    private void drawSoftKeys( String left, String right ,int anchor ) { 
        // A null label is skipped; an empty label draws no visible text.
        if (left != null)
            Painter.drawText( left, MapView.viewX + 2, MapView.viewY + 320 - 2, (byte) 2, 0xFFF8A9, anchor);
        // Positions are fixed at 240 by 320 from the view origin rather than taken from
        // screenWidth and screenHeight.
        if (right != null)
            Painter.drawText( right, MapView.viewX + 240 - 2, MapView.viewY + 320 - 2, (byte) 8, 0xFFF8A9, anchor);
    }

    // ---- 快捷功能 ----
    /**
     * 在4和2之间切换当前控制精灵的移速值
     */

    private void toggleMoveSpeed() {
        // Does nothing while no actors exist; otherwise acts on the actor at game.currentActor.
        if ( game.actors == null )
            return;
        drawPanel( 0xFFFFFF, 10000 );
        // Toggles animRate between 4 and 2; any other value becomes 4.
        game.actors[game.currentActor].animRate = (game.actors[game.currentActor].animRate == 4) ? 2 : 4; 
    }

    // ======内存监视

    static Vector memoryLog = new Vector();
    /**
     * memoryLog holds String[2] entries of {label, value}. Slot 0 of memorySamples keeps the free
     * memory at the start of a measured section and slot 1 at its end.
     */
    static long[] memorySamples = new long[2];

    /**
     * 记录两次内存使用的间隔
     * 
     * @param labelPrefix
     * @param isEnd
     */

    static void recordMemory(String labelPrefix, boolean isEnd) {
        // Collection is requested and the loop thread yields before the sample, so uncollected
        // garbage affects the reading less.
        System.gc();
        GMIDlet.instance.loopThread.yield();

        long freeMem = GMIDlet.runtime.freeMemory();

        // The start call writes slot 0 and the end call writes slot 1, so calls must come in start
        // and end pairs with the same label.
        memorySamples[isEnd ? 1 : 0] = freeMem;

        // Only the end call logs. The value is start-free minus end-free, so 500000 free before
        // and 480000 after logs 20000. A start with no end logs nothing.
        if ( isEnd )
            memoryLog.addElement( new String[]{ labelPrefix, (memorySamples[0] - memorySamples[1])+""} );
    }

    /**
     * 记录一次内存使用量
     * 
     * @param name
     */

    static void logMemoryDelta( String name ) {
        // Collection is requested before reading, as in recordMemory.
        System.gc();
        // The logged value is the memory in use: total minus free.
        long totalMem = Runtime.getRuntime().totalMemory();
        long freeMem = Runtime.getRuntime().freeMemory();
        // The label gets a leading "*", which sets these single readings apart from the paired
        // deltas in the same list.
        memoryLog.addElement( new String[] { "*" + name, (totalMem - freeMem) + "" } );
    }

    /**
     * 绘制内存监视
     * 
     * @param xOffset
     * @param yOffset
     * @param anchor
     */

    private void drawMemoryMonitor(int xOffset, int yOffset,int anchor) {
        // Panel first, then the totals, the headers and one page of entries.
        drawPanel( 0, anchor );
        // 绘制关键数据总额

        long total = Runtime.getRuntime().totalMemory();
        // Read fresh on each frame, so the totals change as the game runs.
        long free = Runtime.getRuntime().freeMemory();
        // Used memory is total minus free, the same figure logMemoryDelta records.
        long used = total - free;

        // Drawn at the bottom edge in used / total form, in bytes.
        Painter.drawText( used +" / "+total ,xOffset,320+ yOffset, (byte) 2, 0xFF0000 ,anchor );

        // 绘制表头
        String[] text = {"监控项","内存使用"};
        // Rows here are 17 px apart; 14 rows starting at y 50 put the last row at 50 + 13 * 17 =
        // 271.
        int lineHeight = 17;
        // Headers at x 60 and 180 match the label and value columns.
        for ( int i = 0 ; i < text.length; i++ )
            Painter.drawText( text[i], 60 + xOffset + i * 240 / 2, 30 + yOffset, (byte) 4, 0xE5D56F , anchor );
        
        // Shows only the page holding selectedIndex: with 14 per page, selectedIndex 20 starts the
        // page at 14 and stops at min(28, memoryLog.size()); the row colour is looked up in
        // Config.flags by the same index.
        for ( int index = this.selectedIndex / itemsPerPage * itemsPerPage; index< Math.min(this.selectedIndex / itemsPerPage * itemsPerPage + itemsPerPage, memoryLog.size()) ;  index++ ) {
            // 第二页从14开始绘制
            String[] entry = (String[]) memoryLog.elementAt(index);
            // The label goes in the left column with a separator after it.
            Painter.drawText( entry[0] + " : " , 60 + xOffset , 50 + yOffset +  ( index % itemsPerPage ) * lineHeight, (byte) 4, 0xFFFFFF , anchor );
            // The selected entry's value is drawn green.
            Painter.drawText( entry[1], 180 + xOffset ,50 + yOffset + ( index % itemsPerPage ) * lineHeight , (byte) 4, index != this.selectedIndex ? 0xFFFFFF : 0x33FF33 , anchor );
        }

        // The previous-page marker shows when the selection is past the first page, drawn 25 px
        // above the bottom edge.
        if ( this.selectedIndex >= itemsPerPage )// 上一页
            Painter.drawText( "<<", 60 + xOffset, 320 - 25 + yOffset, (byte) 4, (frameCounter % 3 == 0) ?  0xFFFFFF : 0xFF0000 , anchor );
        // The next-page marker stays on while a page follows the one holding selectedIndex.
        if ( this.selectedIndex / itemsPerPage * itemsPerPage + itemsPerPage < memoryLog.size()  )// 下一页
            Painter.drawText( ">>", 180 + xOffset, 320 - 25 + yOffset, (byte) 4, (frameCounter % 3 == 0) ?  0xFFFFFF : 0xFF0000 , anchor );
        // 按住时的行为
        if ( this.movingUp ) {
            // Held stepping as on the event list, clamped to the log's current length.
            if ( -- this.repeatCounter <= 0 )
                this.selectedIndex = this.selectedIndex - 1;
            this.selectedIndex = Math.max( 0, this.selectedIndex );
        }
        if ( this.movingDown ) {
            if ( -- this.repeatCounter <= 0 )
                this.selectedIndex = this.selectedIndex + 1;
            this.selectedIndex = Math.min( this.selectedIndex ,  memoryLog.size() - 1);
        }
        // 软键提示
        drawSoftKeys( "", "返回", anchor );
    }

    /**
     * 分别记录首次访问各模块前后的剩余内存差
     */

    static void runMemoryChecks() {
        // 内存监测

        recordMemory( "Tools", false );
        // Each start and end pair brackets one static field read, so the logged figure is the
        // change in free memory across that read; the locals are not used afterwards.
        short res = Painter.drawCount;
        recordMemory( "Tools", true );

        // Same bracketing for a field of GameScreen.
        recordMemory( "UI", false );
        int dis = GameScreen.priceBase;
        recordMemory( "UI", true );

        // Same bracketing for a Config field.
        recordMemory( "Variable", false );
        int temp = Config.temp;
        recordMemory( "Variable", true );

        // Same bracketing for a ScriptRunner field; four entries are appended each time this runs.
        recordMemory( "Event", false );
        int event = ScriptRunner.waitDuration;
        recordMemory( "Event", true );
    }

}
