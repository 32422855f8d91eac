/*
 * Runs an in-game story script: setScript turns rows of short commands into a tree of Vectors, and
 * update, called each frame, checks this runner's trigger and then walks that tree. Each node
 * holds its mode, status and cursor as strings in elements 0 to 2; each leaf keeps its own state
 * in cmd[0]. Sequential nodes run only the child under the cursor, while parallel nodes give every
 * body child a turn. A finished command reports its path label through executeLabel, and
 * evaluateBranch then marks it done, moves cursors and completes parent nodes; asynchronous
 * commands instead hand the label to an actor, the camera or GameView. parseHeader must run before
 * update, and a run ends when the root is done or OP_SAVE fires; the tree is then reset unless
 * this runner's slot in Config.flags is set, and the touched actor and player control are
 * restored.
 */
import java.util.Vector;

// 游戏内脚本控制类，即剧情脚本
public class ScriptRunner {

	final static byte FLAG_NORMAL = 0;//正常状态
	final static byte FLAG_IF_LAST = 1;
	final static byte FLAG_IF_ELSE = 2;
	final static byte FIRST_CHILD = 3;//第一条子指令的位置，设置为此值时会从头循环执行指令
	final static byte FLAG_TOUCH = 9;//这个没有用到
	final static byte FLAG_PROGRESS_1 = 10;
	/**
	 * Opcodes 247 to 255 are structure markers that buildTree and executeTree handle specially; a
	 * block opened by 255, 253, 251 or 249 is closed by the opcode one below it, found by
	 * findMatchingEnd with nesting counted.
	 */
	final static short OP_WHILE = 255;//条件成立继续，否则跳到结束标记之后
	final static short OP_WHILE_END = 254;
	final static short OP_COND_LOOP = 253;//条件判断，如果条件成立，所有循环执行 否则退出
	final static short OP_COND_LOOP_END = 252;
	final static short OP_IF = 251;//如果
	final static short OP_IF_END = 250;
	final static short OP_IF_TRUE = 249;//如果成立
	final static short OP_IF_TRUE_END = 248;
	final static short OP_END = 247;
	/**
	 * The remaining opcodes are dispatched in executeCommand; a value with no case there, such as
	 * the reserved ones, does nothing and is reported done at once.
	 */
	final static short OP_MOVE_CAMERA = 1;//跳转
	final static short OP_SLIDE_BARS = 2;//移动
	final static short OP_CREATE_SPRITE = 3;//创建角色
	final static short OP_CANCEL_SCHEDULES = 4;//取消一组调度效果
	final static short OP_ADD_EFFECT = 5;//添加地图效果
	final static short OP_REMOVE_EFFECT = 6;//移除效果
	final static short OP_SET_FLAG = 7;
	final static short OP_SHAKE_SCREEN = 8;//震动
	final static short OP_ZOOM_SCREEN = 9;//缩放
	final static short OP_RESERVED_10 = 10;
	final static short OP_PLAY_MUSIC = 11;
	final static short OP_CREATE_SPRITE_LINE = 12;//创建角色带线条的
	final static short OP_FADE = 13;//进入战斗
	final static short OP_QUEUE_ACTION_SCRIPTS = 14;//执行动作脚本
	final static short OP_SET_DURATION = 15;//设置时间
	final static short OP_SET_CLEAR_FLAG = 16;//设置清除标记
	final static short OP_SET_TEAM = 32;//设置队伍信息
	final static short OP_RESERVED_33 = 33;
	final static short OP_RESERVED_34 = 34;
	final static short OP_START_TASK = 35;//设置启动事件
	final static short OP_COMPLETE_TASK = 36;//设置无效事件
	final static short OP_CHANGE_ITEM = 37;
	final static short OP_CHANGE_EQUIP = 38;
	final static short OP_CHANGE_OTHER = 39;
	final static short OP_SET_GOLD = 40;//设置金钱
	final static short OP_SET_EXP = 41;//设置经验
	final static short OP_SET_LEVEL = 42;//设置等级
	final static short OP_SET_SKILL = 43;//设置技能
	final static short OP_SET_EQUIP = 44;//设置装备
	final static short OP_SAVE_TEAM = 45;//保存队伍
	final static short OP_RESTORE_TEAM = 46;//重置队伍
	final static short OP_SHOW_ITEM_LIST = 47;//获取道具
	final static short OP_SHOW_SELL_LIST = 48;
	final static short OP_SHOW_STATUS = 49;
	final static short OP_RESERVED_50 = 50;
	final static short OP_RESERVED_51 = 51;
	final static short OP_RESERVED_52 = 52;
	final static short OP_SHOW_CRAFT = 53;
	final static short OP_ADD_RECIPES = 54;
	final static short OP_SET_BATTLE_FLAG = 55;
	final static short OP_SHOW_SKILLS = 56;//技能界面
	final static short OP_SET_COMBO_ENABLED = 57;
	final static short OP_SET_SAVE_ENABLED = 58;
	final static short OP_SET_SKILL_SLOT = 59;
	final static short OP_SET_BANNER_VISIBLE = 60;
	final static short OP_CHECK_SKILL = 61;//检查技能
	final static short OP_SET_HP_BAR_ACTOR = 62;//设置显示血条的角色
	final static short OP_CLEAR_ALL_ITEMS = 63;//清理所有物品
	final static short OP_WALK_PATH = 64;//设置跟随目标
	final static short OP_ACTOR_WAIT = 65;
	final static short OP_PLACE_ACTOR = 66;
	final static short OP_SET_ACTORS_ACTIVE = 67;//设置角色是否激活
	final static short OP_BLINK_ACTOR = 68;
	final static short OP_SET_ACTOR_DIR = 69;//设置角色方向
	final static short OP_FORCE_ACTION = 70;//设置角色破发
	final static short OP_SET_ACTOR_FACE = 71;//设置角色朝向
	final static short OP_SET_ACTOR_AI = 72;//设置角色AI
	final static short OP_SET_ACTOR_ATTACK_RANGE = 73;//设置角色攻击范围
	final static short OP_SET_ACTOR_MOVE_SPEED = 74;//设置角色移动速度
	final static short OP_PATROL_ACTOR = 75;
	final static short OP_SET_CHAR_ID = 76;//设置角色图片
	final static short OP_FORCE_WAIT = 77;//强制等待
	final static short OP_SET_ACTOR_STATE = 78;
	final static short OP_SET_ACTOR_TASKS = 79;
	final static short OP_SET_HERO_BIND = 80;//角色绑定
	final static short OP_SET_ACTOR_SKILL = 81;//设置角色技能
	final static short OP_SET_ACTOR_SPEED = 82;//设置动作播放速度
	final static short OP_SET_ACTOR_FX = 89;//设置角色特效
	final static short OP_CLEAR_STATUS_EFFECT = 83;//清除状态效果
	final static short OP_SET_HP_RATE = 84;//设置血量百分比
	final static short OP_SET_IMMORTAL = 85;
	final static short OP_ACQUIRE_STATE = 86;//获取状态
	final static short OP_SET_STATUS = 87;//设置状态
	final static short OP_ACQUIRE_PASSIVE = 88;//获取被动
	final static short OP_WAIT = 101;//等待
	final static short OP_RANDOM = 105;//随机生成
	final static short OP_INPUT = 102;//等待输入选择
	final static short OP_SAVE = 96;
	final static short OP_CHANGE_MAP = 97;//改变地图
	final static short OP_START_DIALOG = 98;//开始对话
	final static short OP_SET_INPUT_GLOBAL_ENABLED = 99;
	final static short OP_SET_VAR = 100;//"设置变量"
	final static short OP_RELOAD_SCENE = 103;
	final static short OP_SET_CURRENT_ACTOR = 104;//选择角色
	final static short OP_SHOW_DIALOG = 106;//显示对话
	final static short OP_SHOW_SAVE_LIST = 107;
	final static short OP_SHOW_MAP_MARKER = 108;//地图标签
	final static short OP_START_TUTORIAL = 109;//使用某一个模块
	final static short OP_BUY_ITEM = 110;//购买道具
	final static short OP_RESET_RUNNER = 111;//重置另一个脚本

	final static short OP_SHOW_DIALOG_EX = 112;//显示对话，但是不隐藏
	final static short OP_DIALOG_EX = 113;//添加对话
	final static short OP_SHOW_SCROLL_TEXT = 114;//显示滚动对话
	final static short OP_SHOW_TEXT = 115;//显示文本

	final static short OP_SET_SUCCEED = 116;
	final static short OP_DISABLE_FIELD = 117;
	final static short OP_SET_INVISIBLE = 118;
	final static short OP_LOCK_ACHIEVEMENTS = 119;
	final static short OP_LOAD_TEXT = 120;
	final static short OP_RESERVED_128 = 128;
	final static short OP_RESERVED_129 = 129;

	final static short OP_SET_LEVEL_CAP = 133;
	final static short OP_SET_ESCAPABLE = 134;
	final static short OP_SET_BANNER = 135;
	final static short OP_LOCK_STATE = 136;

	/**
	 * Selects the Config tables that every parameter read uses: 0 picks the A tables, 1 the stage
	 * tables, and any other value makes the getters return null.
	 */
	byte tableIndex;
	final static byte TABLE_A = 0;
	final static byte TABLE_B = 1;
	// 指令状态：未执行、执行中、已完成
	final static byte STATE_PENDING = 0;
	/**
	 * Leaves keep this state in cmd[0] and nodes keep it as a string in element 1; the code writes
	 * the literals 0, 1 and 2 rather than these names.
	 */
	final static byte STATE_RUNNING = 1;
	final static byte STATE_DONE = 2;
	/**
	 * Path labels for every leaf, indexed by the short in cmd[1]; a label such as "|5|3" names
	 * child slot 5 of the root, then slot 3 of that node, and executeLabel parses it back.
	 */
	Vector strings = new Vector();
	// 节点类型：0 所有子指令同时执行，1 依次执行
	final static int TREE_PARALLEL = 0;
	final static int TREE_SEQUENTIAL = 1;

	/**
	 * Frame count and hero action recorded when the script triggers; update puts the action back
	 * if the run ends in that same frame.
	 */
	int savedFrame;
	byte savedState;

	/**
	 * Sign-extends a short so opcodes compare as ints; a stored -1 stays -1.
	 */
	int widen(short value)
	{
		return value;
	}

	/**
	 * Keeps only the low eight bits: -1 becomes 255 and 300 becomes 44.
	 */
	int toUnsigned(short value)
	{
		return value & 0xff;
	}

	String[] getStringTable()
	{
		switch ( tableIndex ) {
			case 0:
				return Config.textsA;
			case 1:
				return Config.stageStrings;
		}
		return null;
	}

	int[] getIntTable()
	{
		switch ( tableIndex ) {
			case 0:
				return Config.valuesA;
			case 1:
				return Config.stageInts;
		}
		return null;
	}

	short[][] getShortTable()
	{
		switch ( tableIndex ) {
			case 0:
				return Config.tablesA;
			case 1:
				return Config.stageLists;
		}
		return null;
	}

	/**
	 * The read helpers all resolve an argument through Config with the tables picked by
	 * tableIndex, so changing tableIndex changes what every later argument read returns.
	 */
	int readInt(short index)
	{
		return Config.lookupInt(index, getStringTable(), getIntTable() );
	}

	boolean readBool(short index)
	{
		return Config.lookupBoolean(index, getStringTable() );
	}

	String readString(short index)
	{
		return Config.lookupString(index, getStringTable() );
	}

	short[] readShortArray(short index)
	{
		return Config.lookupShorts(index, getShortTable() );
	}

	/**
	 * Set by OP_SAVE to end the current run even if the root node is not done; update clears it
	 * afterwards.
	 */
	boolean finishedBySave = false;
	/**
	 * These static fields describe the one actor touched by a sprite trigger and are shared by all
	 * runners; -1 in touchedActor means none is held.
	 */
	static byte touchedActor = -1;
	static byte savedAiType = (byte)0;
	static int savedFrameIndex = 0;
	static byte savedFrameTimer = 0;
	static byte savedActionState;
	static byte savedNextAction;
	static int savedFacing;
	static int savedNextDirection;
	static int savedDirection;
	static int savedBaseDirection;
	/**
	 * Root node: element 0 mode, 1 status, 2 cursor, all strings, then children from slot 3.
	 */
	private Vector tree = new Vector();

	public String scriptName;

	/**
	 * This runner's slot in Config.flags, read by parseHeader; a negative value means no slot, so
	 * the runner is never locked and its tree is always reset after a run.
	 */
	public int currentIndex;

	/**
	 * One of these is chosen by parseArea from the trigger text in the header.
	 */
	public static final int TRIGGER_UNKNOWN = -1;
	public static final int TRIGGER_AREA = 0;
	public static final int TRIGGER_SPRITE = 1;
	public static final int TRIGGER_NULL = 2;
	public static final int TRIGGER_NEXT_AREA = 3;
	public static final int TRIGGER_EXPRESSION = 4;
	private int triggerType;
	private int spriteIds[];
	/**
	 * Four values from the trigger text, the first lowered by one, passed to Painter.hitTest as
	 * the area after the hero probe point.
	 */
	private int areaBounds[];
	private String expression;
	/**
	 * Set by OP_WAIT from its first argument.
	 */
	static int waitDuration;
	boolean triggered;
	/**
	 * Edge detector for area triggers: it starts true and drops when the hero is outside, and an
	 * entry fires only while it is false, so a hero standing inside must leave and come back.
	 */
	boolean areaActive = true;
	public boolean waitForTouch;
	/**
	 * Slots 1 to 3 feed parseHeader, which then drops the array.
	 */
	short headerData[];

	// 指令参数在指令数组中的位置
	final static short PARAM_1 = 3;
	/**
	 * Leaf layout: cmd[0] state, cmd[1] label index, cmd[2] opcode, then the arguments from 3;
	 * addCommand shifts each raw row right by two, so raw index 1 becomes PARAM_1.
	 */
	final static short PARAM_2 = 4;
	final static short PARAM_3 = 5;
	final static short PARAM_4 = 6;
	final static short PARAM_5 = 7;
	final static short PARAM_6 = 8;
	final static short PARAM_7 = 9;
	final static short PARAM_8 = 10;

	/**
	 * Scene change stored by scheduleRestore and applied by restorePending; pendingFlag tells
	 * OP_SAVE that one is waiting.
	 */
	static int pendingScriptId;
	static int pendingX;
	static int pendingY;
	static int tempValue;
	static int pendingMode;
	static boolean pendingFlag;

	/**
	 * Builds the whole tree from every raw row with an empty path and a sequential root;
	 * rebuilding appends new labels to strings without removing the old ones.
	 */
	public void setScript(short[][] script )
	{
		tree = buildTree(script, 0, script.length, "", 1);
	}

	/**
	 * Must run once before update, because a second call meets the nulled headerData. waitForTouch
	 * is read after parseArea, so the header value replaces the false that a sprite trigger sets.
	 */
	public void parseHeader()
	{
		currentIndex = readInt(headerData[1]);
		parseArea(this.readString(headerData[2]));
		waitForTouch = readBool(headerData[3]);
		headerData = null;
	}

	/**
	 * Called each frame. A nonzero flag in this runner's slot disables it completely. When the
	 * trigger fires, player control is taken and the hero's action is reset before the first step
	 * runs in the same frame.
	 */
	public void update()
	{
		if ( currentIndex >= 0 && Config.flags[currentIndex] != 0 )
			return;
		if ( !triggered ) {
			checkTrigger();
			if ( triggered ) {
				Config.playerControl = false;
				savedFrame = GMIDlet.frameCount;
				savedState = GameView.actors[GameView.currentActor].actionState;
				resetState();
			}
		}
		if ( triggered ) {
			executeTree(tree);
			// A runner finishes either through OP_SAVE setting finishedBySave or when the root status
			// becomes 2. The tree is reset only if no saved flag locks it, so the script can
			// trigger again later.
			if ( finishedBySave || Config.parseInt( (String) tree.elementAt(1) ) == 2 ) {
				if ( currentIndex < 0 || Config.flags[currentIndex] == 0 ) {
					resetTree(tree);
				}
				commitState();
				triggered = false;
				finishedBySave = false;
				Config.playerControl = true;
				// If the run started and ended within one frame, the action recorded at trigger
				// time is put back, undoing resetState.
				if ( GMIDlet.frameCount == savedFrame )
					GameView.actors[GameView.currentActor].setAction(savedState);
			}
		}
	}

	/**
	 * Copies the touched sprite's AI, animation and direction fields into the static copies so
	 * commitState can restore them, then hands the sprite to initState.
	 */
	public static void saveState(Fighter fighter)
	{
		savedAiType = fighter.aiType;
		savedFrameIndex = fighter.frameIndex;
		savedFrameTimer = fighter.frameTimer;
		savedActionState = fighter.actionState;
		savedNextAction = fighter.nextAction;
		savedFacing = fighter.facing;
		savedNextDirection = fighter.nextDirection;
		savedDirection = fighter.direction;
		savedBaseDirection = fighter.baseDirection;
		initState(fighter);
	}

	/**
	 * Scans from the opening row itself, so nesting is 1 after it; each nested opener adds one and
	 * each closer subtracts one. For IF, IF, IF_END, IF_END starting at 0 it returns 3; an
	 * unclosed block gives -1.
	 */
	private int findMatchingEnd(short[][] commands, int startIndex, short beginOp, short endOp)
	{
		int nesting = 0;
		for ( int idx = startIndex; idx < commands.length; idx++ ) {
			int opcode = widen( commands[idx][0] );
			if ( opcode == beginOp ) {
				nesting++;
			}
			else if ( opcode == endOp ) {
				nesting--;
				if ( nesting == 0 )
					return idx;
			}
		}
		return -1;
	}

	/**
	 * Looks only at direct leaf children from slot 3 and returns the first OP_END; nested nodes
	 * are not searched.
	 */
	private int findEndIndex(Vector tree)
	{
		for ( int idx = 3; idx < tree.size(); idx++ ){
			Object node = tree.elementAt(idx);
			if ( !( node instanceof Vector ) && getOpcode((short[])node) == OP_END)
				return idx;
		}
		return -1;
	}

	/**
	 * Restores a node to its built state, recursively: status "0", cursor "3" and every leaf
	 * pending, while the mode in element 0 is kept, so the same commands can run again.
	 */
	private void resetTree(Vector tree)
	{
		for ( int idx = 0; idx < tree.size(); idx++ ) {
			Object node = tree.elementAt(idx);
			switch ( idx ) {
				case 0:
					break;
				case 1:
					tree.setElementAt("0", 1);
					break;
				case 2:
					tree.setElementAt("3", 2);
					break;
				default:
					if ( node instanceof Vector )
						resetTree( (Vector) node );
					else
						( (short[])node )[0] = 0;
					break;
			}
		}
	}

	/**
	 * Reads slot 2, where addCommand put the raw opcode.
	 */
	private int getOpcode(short[] cmd)
	{
		return widen( cmd[2] );
	}

	/**
	 * Marks the leaf named by path as done and updates every node on the way, returning 2 when the
	 * node passed in is finished. The first path segment is a child slot and the rest is passed
	 * down: for "|5|3" the root takes slot 5 and recurses with "|3".
	 */
	private short evaluateBranch(Vector tree, String path)
	{
		boolean allDone = true;

		if ( tree.size() <= 0 ) return 2;

		// The search starts at 1 to skip the leading bar; with no further bar the segment runs to
		// the end of the path.
		int separatorPos = path.indexOf( '|',1 );
		if ( separatorPos == -1 )
			separatorPos = path.length();

		int mode = Config.parseInt((String) tree.elementAt(0) );
		int childIndex = Config.parseInt( path.substring(1, separatorPos) );

		switch ( mode ) {
			case 0:
				// Slots 4 to size-2 are the body; slot 3, the block's opener, and the last slot,
				// its closer, are skipped. The node is done only when every body child is done, so
				// its status is recomputed from all of them on each report.
				for ( int idx = 4; idx < tree.size() - 1; idx++ ) {
					Object element = tree.elementAt( idx );
					if ( element instanceof Vector ) {
						Vector subTree = (Vector) element;
						if ( idx == childIndex ) {
							if ( evaluateBranch( subTree, path.substring(separatorPos, path.length()) ) != 2 )
								allDone = false;
						}
						else if ( Config.parseInt( (String) subTree.elementAt(1) ) != 2 )
							allDone = false;
					}
					else {
						short[] leaf = (short[]) element;
						if ( idx == childIndex )
							leaf[0] = 2;
						if ( leaf[0] != 2 )
							allDone = false;
					}
				}
				tree.setElementAt("" + ( allDone ? 2 : 0 ), 1 );
				return (short)( allDone ? 2 : 0 );

			// The cursor in element 2 moves on by one only when the named child finishes, and the
			// node is done when that child is its last slot, the closing marker for a block.
			case 1:
				Object child = tree.elementAt(childIndex);
				if ( child instanceof Vector ) {
					if ( evaluateBranch( (Vector) child, path.substring(separatorPos, path.length()) ) == 2 ) {
						tree.setElementAt(
							"" + ( Config.parseInt( (String) tree.elementAt(2) ) + 1 ),
							2 );
						if (childIndex == tree.size() - 1) {
							tree.setElementAt("2", 1);
							return 2;
						}
						return 0;
					}
					else
						return 0;

				} else {
					tree.setElementAt(
						"" + ( Config.parseInt( (String) tree.elementAt(2) ) + 1 ),
						2 );

					( (short[]) tree.elementAt(childIndex) )[0] = 2;

					if (childIndex == tree.size() - 1) {
						tree.setElementAt("2", 1);
						return 2;
					}

					return 0;
				}
		}
		return 2;
	}

	/**
	 * Completion callback: looks up the path stored for the label index and reports it from the
	 * root, so anything given a leaf's cmd[1] can finish that step later.
	 */
	public void executeLabel(int labelIndex)
	{
		String path = (String) strings.elementAt(labelIndex);
		evaluateBranch(this.tree, path);
	}

	/**
	 * Runs only while the player has control. The probe point starts at posX plus half the width
	 * and posY minus half the height; sprite and next-area triggers then push it toward the facing
	 * side.
	 */
	private void checkTrigger()
	{
		if ( !Config.playerControl ) return;

		short heroWidth = GameView.actors[GameView.currentActor].width;
		short heroHeight = GameView.actors[GameView.currentActor].height;
		int heroLeft = GameView.actors[GameView.currentActor].posX + heroWidth / 2;
		int heroTop = GameView.actors[GameView.currentActor].posY - heroHeight / 2;

		// Without actorsFrozen, facing 0 moves the probe to lower Y, 1 to higher X, 2 to higher Y
		// and 3 to lower X, each by half the size plus 8; frozen cases use other offsets. Example:
		// height 32 and facing 0 change heroTop by -16 - 8 = -24.
		if ( triggerType == TRIGGER_SPRITE || triggerType == TRIGGER_NEXT_AREA ) {
			switch ( GameView.actors[GameView.currentActor].facing ) {
				case 0:
					if ( GameView.actorsFrozen ) {
						heroTop += -heroHeight / 2 + 8;
						break;
					}
					heroTop += -heroHeight / 2 - 8;
					break;

				case 1:
					if ( GameView.actorsFrozen ) {
						heroTop += heroHeight / 2;
						heroLeft += heroWidth / 2;
						break;
					}
					heroLeft += heroWidth / 2 + 8;
					break;

				case 2:
					heroTop += heroHeight / 2 + 8;
					break;

				case 3:
					if ( GameView.actorsFrozen ) {
						heroTop += heroHeight / 2;
						heroLeft += -heroWidth / 2;
						break;
					}
					heroLeft += -heroWidth / 2 - 8;
					break;
			}
		}

		Fighter sprite;

		switch ( triggerType ) {
			case TRIGGER_EXPRESSION:
				if ( Config.evalCondition(this.expression) )
					triggered = true;
				break;

			case TRIGGER_NULL:
				triggered = true;
				break;

			// With waitForTouch, an entry fires only on a soft key press and areaActive stays
			// false, so each later press while still inside fires again.
			case TRIGGER_AREA:
			case TRIGGER_NEXT_AREA:
				if ( areaActive )
					if ( !Painter.hitTest(heroLeft, heroTop, 0, 0,
									   this.areaBounds[0], this.areaBounds[1], this.areaBounds[2], this.areaBounds[3]) )
						areaActive = false;
					else
						;
				else if ( Painter.hitTest(heroLeft, heroTop, 0, 0,
									this.areaBounds[0], this.areaBounds[1], this.areaBounds[2], this.areaBounds[3]) )
					if ( !waitForTouch ) {
						areaActive = true;
						triggered = true;
					}
					else if ( MainCanvas.softKeyPressed )
						triggered = true;
				break;

			// With waitForTouch, the soft key must be down and the first active sprite touched
			// decides the outcome before the loop stops. A strip of hero width by 2 at the probe
			// is tested normally, a 16 by 16 box while actorsFrozen.
			case TRIGGER_SPRITE:
				if ( this.spriteIds == null ) return;

				if ( waitForTouch ) {
					if ( !MainCanvas.softKeyPressed )
						return;
					for ( int idx = 0; idx < this.spriteIds.length; idx++ ) {
						sprite = GameView.actors[this.spriteIds[idx]];
						boolean touching
								= Painter.hitTest(heroLeft - heroWidth / 2, heroTop, heroWidth, 2,
												   sprite.posX, sprite.posY, sprite.width, sprite.height)
								  && !GameView.actorsFrozen
								  || GameView.actorsFrozen
									 && Painter.hitTest(heroLeft - heroWidth / 2, heroTop, 16, 16,
													  sprite.posX, sprite.posY, sprite.width, sprite.height);
						if ( GameView.actors[this.spriteIds[idx]].active && touching ) {
							// A sprite with charId 33 that passes Painter.chance(mimicChance) is
							// changed in place and counted in Achievement.mimicsFound instead of
							// firing the script; a charId 14 sprite never fires.
							if ( sprite.charId == 33
								 && Painter
									   .chance(sprite.mimicChance) ) {
								ScheduleManager.scheduleOnce(
										sprite.posX + sprite.width / 2,
										sprite.posY, 37, 0,
										sprite.posY + 1000 );
								sprite.setCharId(14);
								sprite.aiType = 3;
								sprite.side = 3;
								sprite.setAction( -3 );
								++Achievement.mimicsFound;
								Achievement.tryComplete( 2, 3 );
							}
							else if ( sprite.charId != 14 ) {
								triggered = true;
								touchedActor = (byte) this.spriteIds[idx];
								saveState(sprite);
							}
							break;
						}
					}
				}
				else {
					// Without waitForTouch, the probe point only has to fall in a rectangle
					// starting 16 left of the sprite, offset 16 in Y, and 32 larger in each size.
					for ( int idx = 0; idx < this.spriteIds.length; idx++ ) {
						sprite = GameView.actors[this.spriteIds[idx]];
						if ( sprite.active && Painter
							  .hitTest(heroLeft, heroTop, 0, 0, sprite.posX - 16, sprite.posY + 16, sprite.width + 32,
									  sprite.height + 32) ) {
							triggered = true;
							touchedActor = (byte) this.spriteIds[idx];
							saveState(sprite);
							break;
						}
					}
				}
		}
	}

	/**
	 * Labels are appended without reuse, and the returned index is cast to short.
	 */
	short addString(String string)
	{
		strings.addElement(string);
		return (short) (strings.size() - 1);
	}

	/**
	 * Puts the state and label index in front of the raw row, so a raw row {op, a, b} becomes
	 * {state, label, op, a, b}.
	 */
	private void addCommand(Vector tree, short opcode, String label, short[] info)
	{
		short[] cmd = new short[info.length + 2];
		cmd[0] = opcode;
		cmd[1] = addString(label);
		System.arraycopy(info, 0, cmd, 2, info.length);

		tree.addElement(cmd);
	}

	/**
	 * Builds one node from raw rows begin to end-1. For a nested block, begin is one past the
	 * opener, so row begin-1 goes in slot 3 and the closing row, inside end, becomes the last
	 * slot. Each label is the parent path, a bar and the child's own slot number, which is why
	 * nextId starts at 3.
	 */
	private Vector buildTree(short commands[][], int begin, int end, String idxPath, int type)
	{
		int nextId = 3;
		Vector tree = new Vector();
		tree.addElement("" + type);
		tree.addElement("0");
		tree.addElement("3");
		if ( begin > 0 )
			addCommand(tree, (short) 0, new StringBuffer().append(idxPath).append("|").append(nextId++).toString(),
					commands[begin - 1] );
		int idx = begin;
		while ( idx < end ) {
			String label = new StringBuffer().append(idxPath).append("|").append(nextId++).toString();
			int opcode = widen(commands[idx][0]);
			int block_end;
			switch ( opcode ) {
			// A block becomes one child node and idx jumps to its closer; OP_IF, OP_COND_LOOP and
			// OP_WHILE blocks are sequential, OP_IF_TRUE blocks parallel.
			case OP_IF:
				block_end = findMatchingEnd( commands, idx, OP_IF, OP_IF_END);
				tree.addElement( buildTree( commands, idx + 1, block_end + 1, label, 1));
				idx = block_end;
				break;
			case OP_IF_TRUE:
				block_end = findMatchingEnd( commands, idx, OP_IF_TRUE, OP_IF_TRUE_END );
				tree.addElement( buildTree( commands, idx + 1, block_end + 1, label, 0));
				idx = block_end;
				break;
			case OP_COND_LOOP:
				block_end = findMatchingEnd( commands, idx, OP_COND_LOOP, OP_COND_LOOP_END );
				tree.addElement( buildTree( commands, idx + 1, block_end + 1, label, 1));
				idx = block_end;
				break;
			case OP_WHILE:
				block_end = findMatchingEnd( commands, idx, OP_WHILE, OP_WHILE_END );
				tree.addElement( buildTree( commands, idx + 1, block_end + 1, label, 1));
				idx = block_end;
				break;
			default:
				addCommand( tree, (short) 0, label, commands[idx]);
				break;
			}
			idx++;
		}
		return tree;
	}

	/**
	 * XOR with 2 swaps 0 with 2 and 1 with 3.
	 */
	static int flip(int direction)
	{
		return direction ^ 2;
	}

	/**
	 * Drops everything up to the first space, keeping the whole string if there is none, then
	 * splits on commas; the first part picks the trigger type. Example: "area,10,20,30,40" gives
	 * areaBounds {9, 20, 30, 40}.
	 */
	private void parseArea(String arg)
	{
		String trimmedArg = arg.substring(arg.indexOf(32) + 1, arg.length());
		String[] parts = Config.split(trimmedArg, ",");
		String type = parts[0];
		if ( type.equals("area") ) {
			this.triggerType = TRIGGER_AREA;
			this.areaBounds = new int[] { Config.parseInt( parts[1] ) - 1, Config.parseInt( parts[2] ), Config.parseInt( parts[3] ), Config.parseInt( parts[4] ) };
		}
		else if ( type.equals("nextArea") ) {
			this.triggerType = TRIGGER_NEXT_AREA;
			this.areaBounds = new int[] { Config.parseInt( parts[1] ) - 1, Config.parseInt( parts[2] ), Config.parseInt( parts[3] ), Config.parseInt( parts[4] ) };
		}
		else if ( type.equals("sprite") ) {
			// Every part after the type is an index into GameView.actors.
			this.spriteIds = new int[parts.length - 1];
			for ( int idx = 0; idx < this.spriteIds.length; idx++ ) {
				this.spriteIds[idx] = Config.parseInt( parts[idx + 1] );
			}
			this.triggerType = TRIGGER_SPRITE;
			this.waitForTouch = false;
		}
		else if ( type.equals("null") ) {
			this.triggerType = TRIGGER_NULL;
		}
		else if ( type.equals("expression") ) {
			this.triggerType = TRIGGER_EXPRESSION;
			this.expression = parts[1];
		}
		else {
			this.triggerType = TRIGGER_UNKNOWN;
		}
	}

	/**
	 * The AI type is always cleared; only an actor in action -1 or -2 is set to -1, its animation
	 * restarted, and all its directions set to flip of the hero's facing, so a hero facing 1 gives
	 * 3.
	 */
	public static void initState(Fighter fighter){
		fighter.aiType = 0;

		int direction = flip( GameView.actors[GameView.currentActor].facing );
		if ( fighter.actionState == -1 || fighter.actionState == -2 ) {
			fighter.actionState = -1;
			fighter.nextAction = -1;
			fighter.frameTimer = 0;
			fighter.frameIndex = 0;
			fighter.facing = fighter.nextDirection = fighter.direction = fighter.baseDirection = direction;
		}
	}

	/**
	 * Runs one step before reading the root status, so each call advances the script.
	 */
	public boolean isFinished(){
		executeTree(tree);
		return Config.parseInt( (String)tree.elementAt(1) ) == 2;
	}

	/**
	 * The AI type always comes back; animation and direction come back only if the actor is still
	 * in action -1, so an action the script set is kept. Clearing touchedActor lets the next
	 * sprite trigger record a fresh actor.
	 */
	private void commitState()
	{
		if ( touchedActor != -1 ) {
			Fighter fighter = GameView.actors[touchedActor];
			fighter.aiType = savedAiType;
			if ( fighter.actionState == -1 ) {
				fighter.actionState = savedActionState;
				fighter.nextAction = savedNextAction;
				fighter.frameIndex = savedFrameIndex;
				fighter.frameTimer = savedFrameTimer;
				fighter.facing = savedFacing;
				fighter.nextDirection = savedNextDirection;
				fighter.baseDirection = savedBaseDirection;
				fighter.direction = savedDirection;
			}
			touchedActor = -1;
		}

	}


	/**
	 * 执行当前脚本对应的指令
	 * @param tree
	 */
	private void executeTree(Vector tree){
		if ( tree.size() <= 0 )
			return;
		//状态为2表示已执行完毕
		if ( Config.parseInt( (String)tree.elementAt(1) ) == 2 )
			return;
		//总体有两种，一种是所有子指令同时执行，一种是依次执行
		switch ( Config.parseInt( (String)tree.elementAt(0) ) ) {
			// Every body child gets a turn on each call; leaves already running or done are
			// skipped inside executeCommand, so each leaf starts once.
			case 0:
				for ( int idx = 4; idx < tree.size() - 1; idx++ ) {
					Object element = tree.elementAt( idx );
					if ( element instanceof Vector ) {
						executeTree( (Vector) element );
					}
					else {
						short[] leaf = (short[]) element;
						executeCommand(leaf);
					}
				}
				break;
			case 1:
				// Only the child under the cursor runs; structural markers move the cursor and
				// recurse, so several markers can be passed in one call.
				int index = Config.parseInt((String)tree.elementAt(2) );
				Object element = tree.elementAt( index );
				if ( element instanceof Vector ) {
					executeTree( (Vector) element );
				}
				else {
					short[] leaf = (short[]) element;
					int opcode = getOpcode(leaf);
					int idx;
					switch ( opcode ) {
						case OP_IF_END://块结束标记：前进到下一条
						case OP_IF_TRUE_END:
						case OP_WHILE_END:
							tree.setElementAt(
								"" + ( Config.parseInt( (String)tree.elementAt(2) ) + 1 ),
								2 );
							// Reporting the closing marker marks it done, and because it is the
							// last slot evaluateBranch marks this node done, which lets the parent
							// advance.
							executeLabel( ( (short[]) element )[1] );
							break;
						case OP_IF://如果
						case OP_IF_TRUE:
							tree.setElementAt(
								"" + ( Config.parseInt( (String)tree.elementAt(2) ) + 1 ),
								2 );
							// The opener carries no test here; the cursor steps past it and the
							// first body command runs in the same call.
							executeTree(tree);
							break;
						case OP_COND_LOOP_END://回到块开头重新执行
							// FIRST_CHILD is 3, the first child slot. This rewinds the cursor to
							// the opening condition so it is checked again.
							tree.setElementAt( "" + FIRST_CHILD, 2 );
							executeTree(tree);
							break;
						case OP_COND_LOOP://如果条件成立，执行，否则退出
							// True resets the node so every body leaf can run again and moves the
							// cursor past the opener; false jumps to the closing marker, and
							// reporting it finishes the node.
							if ( readBool(leaf[3]) ) {
								resetTree(tree);
								tree.setElementAt("" + ( index + 1 ),
										2 );
								executeTree(tree);
							}
							else {
								idx = tree.size() - 1;
								tree.setElementAt("" + idx, 2 );
								executeLabel( ( (short[]) tree.elementAt(idx) )[1] );
							}
							break;
						case OP_WHILE://条件成立则继续，否则跳到结束标记之后
							// A true condition enters the body once, and OP_WHILE_END then
							// finishes the node rather than looping. A false one continues after
							// the node's first OP_END leaf, or finishes the node if there is none.
							boolean condition = readBool(leaf[3]);
							if ( condition ) {
								idx = index + 1;
							}
							else {
								int endIndex = findEndIndex(tree);
								if ( endIndex != -1 ) {
									idx = endIndex + 1;
								}
								else {
									idx = tree.size() - 1;
									tree.setElementAt("" + idx, 2 );
									executeLabel( ( (short[]) tree.elementAt(idx) )[1] );
									return;
								}
							}
							tree.setElementAt("" + idx, 2 );
							executeTree(tree);
							break;
						case OP_END://结束：跳到最后一条
							// Skips the rest of the node by reporting its closing marker, which
							// completes the node.
							idx = tree.size() - 1;
							tree.setElementAt("" + idx, 2 );
							executeLabel( ( (short[]) tree.elementAt(idx) )[1] );
							break;
						default:
							executeCommand(leaf);
					}
				}
		}
	}

	/**
	 * 执行单条指令，执行完后通知所在分支
	 * @param cmd
	 */
	private void executeCommand(short[] cmd)
	{
		// A leaf starts only from state 0 and is set to 1 at once, so repeat calls from parallel
		// nodes or later frames do nothing until resetTree. Cases that break reach executeLabel
		// below and finish now; cases that return hand cmd[1] to another object and leave the leaf
		// running.
		if ( cmd[0] != 0 )
			return;
		cmd[0] = 1;
		switch ( getOpcode(cmd) ) {
			case OP_MOVE_CAMERA: {
				// One value picks the current actor with autoFollow off; two values set cameraX
				// and cameraY with autoFollow on.
				String[] parts = Config.split( readString(cmd[3]), "," );
				if ( parts.length == 1 ) {
					GameView.currentActor = (byte) Config.parseInt( parts[0] );
					GameView.autoFollow = false;
				}
				else {
					GameView.cameraX = Config.parseInt( parts[0] );
					GameView.cameraY = Config.parseInt( parts[1] );
					GameView.autoFollow = true;
				}
				GameView.camera.setListener(this, cmd[1]);
				MapView.waitingArrival = true;
				GameView.reviveActor();
				return;
			}
			case OP_SLIDE_BARS:
				// True sets scrollVelocity 1 and resets the hero unless its action state is 9 to
				// 11; false sets -1.
				if ( readBool(cmd[3]) ) {
					GameView.scrollVelocity = 1;
					byte state = GameView.actors[GameView.currentActor].actionState;
					if ( state < 9 || state > 11 )
						resetState();
				}
				else {
					GameView.scrollVelocity = -1;
				}
				GameView.setTransitionLabel(this, cmd[1]);
				return;
			case OP_CREATE_SPRITE: {
				int kind = readInt(cmd[3]);
				// Positions shift by half a tile: with tileWidth 16, y 100 becomes 92 and the
				// default depth 92 + 1016 = 1108, while depthMode 1 forces 2000 and 2 forces 0.
				int x = readInt(cmd[4]) + MapView.tileWidth / 2;
				int y = readInt(cmd[5]) - MapView.tileWidth / 2;
				int mirrored = readInt(cmd[6]) == 0 ? 0 : 1;
				int speed = readInt(cmd[7]);
				int duration = readInt(cmd[8]);
				int depthMode = readInt(cmd[9]);
				int frame = readInt(cmd[10]);
				int depth = y + 1000 + 16;
				switch ( depthMode ) {
					case 1:
						depth = 2000;
						break;
					case 2:
						depth = 0;
						break;
				}
				ScheduleManager.queueSchedule(x, y, kind, mirrored, depth, speed, frame, 0, duration);
				break;
			}
			case OP_CANCEL_SCHEDULES:
				ScheduleManager.cancelSchedules( readInt(cmd[3]) );
				break;
			case OP_ADD_EFFECT: {
				int textId = readInt(cmd[3]);
				MapView.addEffect(textId, readInt(cmd[4]), readInt(cmd[5]), readInt(cmd[6]), readInt(cmd[7]));
				// The image named by the effect number, as text, is loaded after the effect is
				// added.
				Painter.loadListedImages(1, new String[] { textId + "" });
				break;
			}
			case OP_REMOVE_EFFECT:
				MapView.removeEffects( readInt(cmd[3]) );
				break;
			case OP_SET_FLAG: {
				// All flags are cleared first, then each listed id that is a valid index is set; a
				// null list leaves all false and out-of-range ids are ignored.
				short[] flagIds = readShortArray(cmd[3]);
				for ( int idx = 0; idx < GameView.flags.length; idx++ )
					GameView.flags[idx] = false;
				if ( flagIds != null ) {
					for ( int idx = 0; idx < flagIds.length; idx++ ) {
						for ( int flag = 0; flag < GameView.flags.length; flag++ ) {
							if ( flagIds[idx] == flag ) {
								GameView.flags[flag] = true;
								break;
							}
						}
					}
				}
				break;
			}
			case OP_SHAKE_SCREEN:
				GameView.startScreenFlash( readInt(cmd[3]), readInt(cmd[4]) );
				break;
			case OP_ZOOM_SCREEN:
				GameView.zoomTarget = readInt(cmd[3]);
				GameView.zoomState = 2;
				break;
			case OP_PLAY_MUSIC: {
				int track = readInt(cmd[3]);
				int loops = readInt(cmd[4]);
				// Loop count 0 stops music and track 0 plays the map default; other tracks are
				// one-based here, so track 3 plays sound 2. The looping flag from the third
				// argument is set only after play.
				if ( loops == 0 ) {
					Sound.stop();
					break;
				}
				if ( track == 0 ) {
					Sound.looping = false;
					Sound.play(MapView.defaultMusic, -1);
					break;
				}
				track--;
				Sound.looping = false;
				Sound.play(track, loops);
				Sound.looping = readBool(cmd[5]);
				break;
			}
			case OP_CREATE_SPRITE_LINE: {
				int kind = readInt(cmd[3]);
				int speed = readInt(cmd[4]);
				int duration = readInt(cmd[5]);
				int depthMode = readInt(cmd[6]);
				int frame = readInt(cmd[7]);
				int delayStep = readInt(cmd[8]);
				short[] points = readShortArray(cmd[9]);
				int delay = 0;
				// Points come in triples x, y, mirrored; each next sprite gets delayStep more
				// delay, so step 5 gives 0, 5, 10.
				for ( int idx = 0; idx < points.length; idx += 3 ) {
					int x = points[idx] + MapView.tileWidth / 2;
					int y = points[idx + 1] - MapView.tileWidth / 2;
					short mirrored = points[idx + 2];
					int depth = y + 1000 + 16;
					switch ( depthMode ) {
						case 1:
							depth = 2000;
							break;
						case 2:
							depth = 0;
							break;
					}
					ScheduleManager.queueSchedule(x, y, kind, mirrored, depth, speed, frame, delay, duration);
					delay += delayStep;
				}
				break;
			}
			case OP_FADE:
				// Returns without finishing; GameView holds the label as the transition callback.
				GameView.startFade( readBool(cmd[3]) );
				GameView.setTransitionLabel(this, cmd[1]);
				return;
			case OP_QUEUE_ACTION_SCRIPTS: {
				int kind = readInt(cmd[3]);
				// The second argument is read and dropped, and points come in groups of four whose
				// fourth value is not used.
				readInt(cmd[4]);
				int depthMode = readInt(cmd[5]);
				short[] points = readShortArray(cmd[6]);
				for ( int idx = 0; idx < points.length; idx += 4 ) {
					int x = points[idx] + MapView.tileWidth / 2;
					int y = points[idx + 1] - MapView.tileWidth / 2;
					short mirrored = points[idx + 2];
					int depth = y + 1000 + 16;
					switch ( depthMode ) {
						case 1:
							depth = 2000;
							break;
						case 2:
							depth = 0;
							break;
					}
					ScheduleManager.queueScript(x, y, kind, mirrored, depth);
				}
				break;
			}
			case OP_SET_DURATION:
				GameView.duration = readInt(cmd[3]);
				break;
			case OP_SET_CLEAR_FLAG:
				GameView.clearFlag = (byte) readInt(cmd[3]);
				break;
			case OP_SET_TEAM:
				GameView.roleIds = readShortArray(cmd[3]);
				MainCanvas.reloadTeam(0);
				break;
			case OP_START_TASK:
				EventList.activateTask( readInt(cmd[3]), readInt(cmd[4]) );
				break;
			case OP_COMPLETE_TASK:
				EventList.completeTask( readInt(cmd[3]), readInt(cmd[4]) );
				break;
			case OP_CHANGE_ITEM: {
				// A first argument of 9 means gain and any other value removes; the three cases
				// use item kinds 0, 1 and 3.
				boolean gain = readInt(cmd[3]) == 9;
				int itemId = readInt(cmd[4]);
				int count = readInt(cmd[5]);
				if ( gain ) {
					GameView.addItem(0, itemId, count, true);
					break;
				}
				GameView.removeItem(0, itemId, count);
				break;
			}
			case OP_CHANGE_EQUIP: {
				boolean gain = readInt(cmd[3]) == 9;
				int itemId = readInt(cmd[4]);
				int count = readInt(cmd[5]);
				if ( gain ) {
					GameView.addItem(1, itemId, count, true);
					break;
				}
				GameView.removeItem(1, itemId, count);
				break;
			}
			case OP_CHANGE_OTHER: {
				boolean gain = readInt(cmd[3]) == 9;
				int itemId = readInt(cmd[4]);
				int count = readInt(cmd[5]);
				if ( gain ) {
					GameView.addItem(3, itemId, count, true);
					break;
				}
				GameView.removeItem(3, itemId, count);
				break;
			}
			case OP_SET_GOLD: {
				boolean gain = readInt(cmd[3]) == 9;
				int amount = readInt(cmd[4]);
				GameView.addGold( gain ? amount : -amount );
				// The message is one of two fixed prefixes chosen by direction, followed by the
				// amount.
				MainCanvas.startText(new String[] {
						( gain ? "\u5f97\u5230" : "\u5931\u53bb" ) + "\u91d1\u94b1" + amount + "\u91d1" });
				break;
			}
			case OP_SET_EXP: {
				boolean gain = readInt(cmd[3]) == 9;
				// The second argument is ignored, and only a gain changes experience; any other
				// value does nothing.
				readInt(cmd[4]);
				int exp = readInt(cmd[5]);
				if ( gain ) {
					GameView.actors[0].exp += exp;
					MainCanvas.startText(new String[] { "\u83b7\u5f97" + exp + "\u7ecf\u9a8c" });
					GameView.actors[0].levelUp();
				}
				break;
			}
			case OP_SET_LEVEL: {
				int actorId = readInt(cmd[3]);
				int level = readInt(cmd[4]);
				Fighter fighter = GameView.actors[actorId];
				fighter.level = (byte) level;
				// Stats are recalculated for the new level before HP and MP are filled to the new
				// maxima.
				fighter.recalc();
				fighter.hp = fighter.maxHp;
				fighter.mp = fighter.maxMp;
				break;
			}
			case OP_SET_SKILL: {
				// Kind 0 edits the active skill table and any other kind the passive table. Value
				// 0 clears the entry, and an active skill is also removed from every slot holding
				// it; otherwise value-1 is stored, so 3 stores 2, and entry [2] is set to 1.
				int kind = readInt(cmd[3]);
				int slot = readInt(cmd[4]);
				int value = readInt(cmd[5]);
				Fighter hero = GameView.actors[0];
				if ( kind == 0 ) {
					short[] skill = hero.skillTable[slot];
					if ( value == 0 ) {
						skill[1] = 0;
						skill[2] = 0;
						for ( int idx = 0; idx < hero.slots.length; idx++ ) {
							if ( hero.slots[idx] == slot )
								hero.slots[idx] = -1;
						}
						break;
					}
					skill[1] = (short) ( value - 1 );
					skill[2] = 1;
					break;
				}
				short[] ability = hero.passiveTable[slot];
				if ( value == 0 ) {
					ability[1] = 0;
					ability[2] = 0;
					break;
				}
				ability[1] = (short) ( value - 1 );
				ability[2] = 1;
				break;
			}
			case OP_SET_EQUIP: {
				Fighter fighter = GameView.actors[readInt(cmd[3])];
				short[] itemIds = readShortArray(cmd[4]);
				// Negative ids leave that slot unchanged.
				for ( int slot = 0; slot < itemIds.length; slot++ ) {
					if ( itemIds[slot] >= 0 )
						GameView.setActorSlot(fighter, slot, GameView.newSlot(1, itemIds[slot], 1));
				}
				break;
			}
			case OP_RESTORE_TEAM:
				GameScreen.openBuyList(readShortArray(cmd[3]), 100);
				break;
			case OP_SHOW_ITEM_LIST:
				GameScreen.openBuyList(readShortArray(cmd[3]), 100);
				break;
			case OP_SHOW_SELL_LIST:
				// Opening this screen also resets the hero's action and clears key flags through
				// resetState.
				GameScreen.openSellList(25);
				resetState();
				break;
			case OP_SHOW_STATUS:
				GameScreen.openSellList(25);
				resetState();
				break;
			case OP_SHOW_CRAFT:
				GameScreen.setItems(GameView.slots, GameView.slotsOfKind(1), true);
				MainCanvas.setState((byte) 100);
				GameScreen.updateSelection();
				break;
			case OP_ADD_RECIPES: {
				short[] ids = readShortArray(cmd[3]);
				// Recipe ids are stored as strings.
				for ( int idx = 0; idx < ids.length; idx++ )
					Crafting.recipeIndexes.addElement("" + ids[idx]);
				break;
			}
			case OP_SET_BATTLE_FLAG:
				Fighter.battleFlag = readBool(cmd[3]);
				break;
			case OP_SHOW_SKILLS:
				GameScreen.selected = 0;
				GameScreen.skillTab = 0;
				GameScreen.scrollTop = 0;
				MainCanvas.setState((byte) 40);
				break;
			case OP_SET_COMBO_ENABLED:
				GameView.comboEnabled = readBool(cmd[3]);
				break;
			case OP_SET_SAVE_ENABLED:
				// Enabling clears both saveLocked and menuLocked; disabling sets both.
				if ( readBool(cmd[3]) ) {
					GameView.saveLocked = false;
					GameView.menuLocked = false;
					break;
				}
				GameView.saveLocked = true;
				GameView.menuLocked = true;
				break;
			case OP_SET_SKILL_SLOT: {
				int slot = readInt(cmd[3]);
				int value = readInt(cmd[4]);
				GameView.actors[0].slots[slot] = (short) value;
				break;
			}
			case OP_SET_BANNER_VISIBLE:
				MapView.bannerEnabled = readBool(cmd[3]);
				if ( MapView.bannerEnabled )
					GameView.camera.startBanner();
				break;
			case OP_CHECK_SKILL:
				GameView.skillCheckEnabled = readBool(cmd[3]);
				break;
			case OP_SET_HP_BAR_ACTOR:
				// bossBarStep restarts at 0 with each new actor.
				GameScreen.bossIndex = readInt(cmd[3]);
				GameScreen.bossBarStep = 0;
				break;
			case OP_CLEAR_ALL_ITEMS:
				// Empties the hero's equipment slots and then every entry in GameView.slots.
				for ( int idx = 0; idx < GameView.actors[0].equips.length; idx++ )
					GameView.actors[0].equips[idx] = null;
				GameView.slots.removeAllElements();
				break;
			case OP_WALK_PATH: {
				int actorId = readInt(cmd[3]);
				short[] path = readShortArray(cmd[4]);
				GameView.actors[actorId].setPath(path);
				// The actor gets the label, so this step stays running until it is reported.
				GameView.actors[actorId].setCallback(this, cmd[1]);
				return;
			}
			case OP_ACTOR_WAIT: {
				GameView.actorsFrozen = false;
				int actorId = readInt(cmd[3]);
				boolean active = readBool(cmd[4]);
				int value = readInt(cmd[5]);
				// A true fourth argument makes the current actor wait instead of the given one;
				// actorsFrozen is cleared first.
				int target = readBool(cmd[6]) ? (int) GameView.currentActor : actorId;
				GameView.actors[target].startWait(active, value);
				GameView.actors[target].setCallback(this, cmd[1]);
				return;
			}
			case OP_PLACE_ACTOR: {
				int actorId = readInt(cmd[3]);
				int targetX = readInt(cmd[5]);
				int targetY = readInt(cmd[6]);
				tempValue = readInt(cmd[7]);
				byte state = GameView.actors[actorId].actionState;
				// Action -1 is forced unless the state is 9 to 11, the same range OP_SLIDE_BARS
				// leaves alone.
				if ( state < 9 || state > 11 )
					GameView.actors[actorId].setAction(-1);
				GameView.actors[actorId].placeAt(targetX, targetY, tempValue);
				break;
			}
			case OP_SET_ACTORS_ACTIVE: {
				String[] parts = Config.split( readString(cmd[3]), "," );
				boolean frozen = parts[parts.length - 1].equals("true");
				// The last part is the flag and every part before it is an actor index, so
				// "1,4,true" passes true for actors 1 and 4.
				for ( int idx = 0; idx < parts.length - 1; idx++ )
					GameView.actors[Config.parseInt( parts[idx] )].setActive(frozen);
				break;
			}
			case OP_BLINK_ACTOR: {
				int actorId = readInt(cmd[3]);
				GameView.actors[actorId].blinkTimer = (short) readInt(cmd[4]);
				GameView.actors[actorId].blinkPeriod = (short) readInt(cmd[5]);
				// The blink count is scaled by period*2: count 3 at period 4 gives 24 ticks.
				// The result is stored in a short.
				GameView.actors[actorId].blinkTimer *= GameView.actors[actorId].blinkPeriod * 2;
				GameView.actors[actorId].setCallback(this, cmd[1]);
				return;
			}
			case OP_SET_ACTOR_DIR: {
				int actorId = readInt(cmd[3]);
				tempValue = readInt(cmd[4]);
				GameView.actors[actorId].setDirection(tempValue);
				break;
			}
			case OP_FORCE_ACTION: {
				int actorId = readInt(cmd[3]);
				int burst = readInt(cmd[4]);
				// Only values 0 to 9 start an action and wait for the actor's callback; others
				// finish at once with no effect.
				if ( burst >= 0 && burst <= 9 ) {
					GameView.actors[actorId].forceAction(burst);
					GameView.actors[actorId].setCallback(this, cmd[1]);
					return;
				}
				break;
			}
			case OP_SET_ACTOR_FACE: {
				int actorId = readInt(cmd[3]);
				byte face = (byte) readInt(cmd[4]);
				GameView.actors[actorId].startEmote(face);
				GameView.actors[actorId].setCallback(this, cmd[1]);
				return;
			}
			case OP_SET_ACTOR_AI: {
				int actorId = readInt(cmd[3]);
				byte command = (byte) readInt(cmd[4]);
				GameView.actors[actorId].setAction(command);
				break;
			}
			case OP_SET_ACTOR_ATTACK_RANGE: {
				int actorId = readInt(cmd[3]);
				int range = readInt(cmd[4]);
				GameView.actors[actorId].setStepRate(range);
				break;
			}
			case OP_SET_ACTOR_MOVE_SPEED: {
				int actorId = readInt(cmd[3]);
				int speed = readInt(cmd[4]);
				GameView.actors[actorId].setMoveSpeed(speed);
				break;
			}
			case OP_PATROL_ACTOR: {
				int actorId = readInt(cmd[3]);
				GameView.actors[actorId].setPathMode( readShortArray(cmd[4]) );
				break;
			}
			case OP_SET_CHAR_ID: {
				int actorId = readInt(cmd[3]);
				int motion = readInt(cmd[4]);
				GameView.actors[actorId].setCharId(motion);
				break;
			}
			case OP_FORCE_WAIT: {
				int actorId = readInt(cmd[3]);
				int fade = readInt(cmd[4]);
				GameView.actors[actorId].forceWait(fade);
				GameView.actors[actorId].setCallback(this, cmd[1]);
				return;
			}
			case OP_SET_ACTOR_STATE: {
				int actorId = readInt(cmd[3]);
				int state = readInt(cmd[4]);
				GameView.actors[actorId].aiType = (byte) state;
				// State 0 also puts the actor into action -1.
				if ( state == 0 )
					GameView.actors[actorId].setAction(-1);
				break;
			}
			case OP_SET_ACTOR_TASKS: {
				int actorId = readInt(cmd[3]);
				short[] path = readShortArray(cmd[4]);
				GameView.actors[actorId].taskIds = path;
				break;
			}
			case OP_SET_HERO_BIND:
				// True puts the current actor in action -6 and sets actorsFrozen, which resetState
				// and checkTrigger also read; false returns it to -1.
				if ( readBool(cmd[3]) ) {
					GameView.actors[GameView.currentActor].setAction(-6);
					GameView.actorsFrozen = true;
					break;
				}
				GameView.actors[GameView.currentActor].setAction(-1);
				GameView.actorsFrozen = false;
				break;
			case OP_SET_ACTOR_SKILL: {
				Fighter fighter = GameView.actors[readInt(cmd[3])];
				fighter.skillId = readInt(cmd[4]);
				fighter.castFrame = 0;
				break;
			}
			case OP_SET_ACTOR_SPEED: {
				int actorId = readInt(cmd[3]);
				GameView.actors[actorId].animRate = (byte) readInt(cmd[4]);
				break;
			}
			case OP_CLEAR_STATUS_EFFECT: {
				int slot = readInt(cmd[3]);
				// The slot gets a fresh two-value array, all zero.
				GameView.actors[0].statusEffects[slot] = new short[2];
				break;
			}
			case OP_SET_HP_RATE: {
				int actorId = readInt(cmd[3]);
				int rate = readInt(cmd[4]);
				// Integer math: maxHp 250 at rate 40 gives 100.
				GameView.actors[actorId].hp = GameView.actors[actorId].maxHp * rate / 100;
				break;
			}
			case OP_SET_IMMORTAL:
				Fighter.undyingSlot = (byte) readInt(cmd[3]);
				break;
			case OP_ACQUIRE_STATE:
				// Here mimicChance is fixed at 10, while OP_ACQUIRE_PASSIVE takes the value from
				// its second argument.
				GameView.actors[readInt(cmd[3])].mimicChance = 10;
				break;
			case OP_SET_STATUS: {
				int actorId = readInt(cmd[3]);
				GameView.actors[actorId].shownStatus = (byte) readInt(cmd[4]);
				break;
			}
			case OP_ACQUIRE_PASSIVE:
				GameView.actors[readInt(cmd[3])].mimicChance = (byte) readInt(cmd[4]);
				break;
			case OP_SET_ACTOR_FX: {
				int actorId = readInt(cmd[3]);
				GameView.actors[actorId].fxId = (short) readInt(cmd[4]);
				GameView.actors[actorId].fxFrame = (byte) readInt(cmd[5]);
				GameView.actors[actorId].fxOffsetX = (short) readInt(cmd[6]);
				GameView.actors[actorId].fxOffsetY = (short) readInt(cmd[7]);
				GameView.actors[actorId].fxSpeed = (byte) readInt(cmd[8]);
				GameView.actors[actorId].fxLayer = (byte) readInt(cmd[9]);
				break;
			}
			case OP_SAVE: {
				// The flag goes into this runner's slot; a nonzero value stops update from running
				// it again and keeps its tree from being reset.
				int flag = readInt(cmd[3]);
				if ( currentIndex >= 0 )
					Config.flags[currentIndex] = (byte) flag;
				if ( flag == 1 ) {
					// Flag 1 also sets the checkpoint for slot 5, or counts an opened chest for
					// slots 121 to 298 other than 198, 199 and 207 to 209, and then tries
					// achievement 3, 3.
					if ( currentIndex == 5 ) {
						GameView.actors[0].checkpoint = GameView.actors[0].progress;
					}
					else if ( currentIndex >= 121 && currentIndex <= 298 && currentIndex != 198 && currentIndex != 199
							  && ( currentIndex < 207 || currentIndex > 209 ) ) {
						Achievement.openedChests++;
						for ( int idx = 0; idx <= 2; idx++ )
							Achievement.tryComplete(2, idx);
					}
					Achievement.tryComplete(3, 3);
				}
				// A scene change stored by OP_CHANGE_MAP is applied at this point.
				if ( pendingFlag )
					restorePending();
				// Ends the run in update even if later commands remain.
				finishedBySave = true;
				break;
			}
			case OP_CHANGE_MAP: {
				int scriptId = readInt(cmd[3]);
				int x = readInt(cmd[4]);
				int y = readInt(cmd[5]);
				int mode = readInt(cmd[6]);
				// The target is written to SaveStore and stored as pending; the switch itself
				// waits for restorePending.
				SaveStore.savedMapX = x;
				SaveStore.savedMapY = y;
				SaveStore.savedMapFacing = (short) mode;
				scheduleRestore(scriptId, x, y, mode);
				GameView.reviveActor();
				break;
			}
			case OP_START_DIALOG:
				MainCanvas.startDialog((byte) readInt(cmd[3]), (byte) readInt(cmd[4]), readInt(cmd[5]),
						readString(cmd[6]), readString(cmd[7]), false, false);
				GameView.reviveActor();
				break;
			case OP_SET_INPUT_GLOBAL_ENABLED:
				Config.playerControl = readBool(cmd[3]);
				GameView.reviveActor();
				break;
			case OP_SET_VAR:
				Config.setVariable( readString(cmd[3]), readString(cmd[4]) );
				break;
			case OP_WAIT:
				waitDuration = readInt(cmd[3]);
				break;
			case OP_INPUT: {
				boolean cancelable = readBool(cmd[3]);
				String title = readString(cmd[4]);
				String[] choices = Config.split( readString(cmd[5]), "," );
				// Choice ids are the positions 0, 1, 2 and so on.
				byte[] choiceIds = new byte[choices.length];
				for ( int idx = 0; idx < choiceIds.length; idx++ )
					choiceIds[idx] = (byte) idx;
				MainCanvas.showChoice(title, choices, choiceIds, cancelable);
				GameView.reviveActor();
				break;
			}
			case OP_RELOAD_SCENE:
				GameView.reloadScene();
				break;
			case OP_SET_CURRENT_ACTOR:
				GameView.currentActor = (byte) readInt(cmd[3]);
				break;
			case OP_RANDOM: {
				// The result is written as text into the variable named by the first argument.
				int value = Painter.randomBetween( readInt(cmd[4]), readInt(cmd[5]) );
				Config.setVariable( readString(cmd[3]), value + "" );
				break;
			}
			case OP_SHOW_DIALOG:
				MainCanvas.startText( Config.split( readString(cmd[3]), "/" ) );
				break;
			case OP_SHOW_SAVE_LIST:
				MainCanvas.setState((byte) 12);
				break;
			case OP_SHOW_MAP_MARKER: {
				String[] parts = Config.split( readString(cmd[3]), "," );
				// The text "null" hides the marker with type -1; otherwise three numbers give type
				// and position.
				if ( parts[0].equals("null") ) {
					MapView.markerType = -1;
					break;
				}
				MapView.markerType = Config.parseInt( parts[0] );
				MapView.markerPosX = Config.parseInt( parts[1] );
				MapView.markerPosY = Config.parseInt( parts[2] );
				break;
			}
			case OP_START_TUTORIAL:
				TutorialScreen.startScript( readInt(cmd[3]) );
				break;
			case OP_BUY_ITEM: {
				int itemId = readInt(cmd[3]);
				// Only when SmsPaymentScreen.canSend allows the item is the entry selected and the
				// hero reset; otherwise the step just finishes.
				if ( SmsPaymentScreen.canSend(itemId) ) {
					MainCanvas.instance.scene.selectEntry(itemId);
					resetState();
				}
				break;
			}
			case OP_RESET_RUNNER: {
				int runnerId = readInt(cmd[3]);
				// Clears the other runner's flag and resets its tree so it can trigger again; its
				// triggered state is left as it is.
				if ( Config.runners[runnerId].currentIndex >= 0 )
					Config.flags[Config.runners[runnerId].currentIndex] = 0;
				Config.runners[runnerId].resetTree( Config.runners[runnerId].tree );
				break;
			}
			case OP_SHOW_DIALOG_EX:
				MainCanvas.showPersistentDialog( readString(cmd[3]) );
				GameView.reviveActor();
				break;
			case OP_DIALOG_EX:
				MainCanvas.addDialog( readInt(cmd[3]), readString(cmd[4]) );
				break;
			case OP_SHOW_SCROLL_TEXT: {
				boolean scroll = readBool(cmd[3]);
				MainCanvas.showScrollText( readString(cmd[4]), scroll );
				GameView.reviveActor();
				break;
			}
			case OP_SHOW_TEXT:
				MainCanvas.showText( readString(cmd[3]) );
				GameView.reviveActor();
				break;
			case OP_SET_SUCCEED:
				GameScreen.succeeded = readBool(cmd[3]);
				break;
			case OP_DISABLE_FIELD:
				GameView.enabled = readBool(cmd[3]);
				// Disabling the field sets the hero to action -1 when actors exist and clears
				// actorsFrozen.
				if ( !GameView.enabled ) {
					if ( GameView.actors != null )
						GameView.actors[0].setAction(-1);
					GameView.actorsFrozen = false;
				}
				break;
			case OP_SET_INVISIBLE:
				GameView.invisible = readBool(cmd[3]);
				break;
			case OP_LOCK_ACHIEVEMENTS:
				// The argument is inverted: true turns achievements off.
				Achievement.enabled = !readBool(cmd[3]);
				break;
			case OP_LOAD_TEXT:
				MainCanvas.loadText( Config.split( readString(cmd[3]), "/" ) );
				break;
			case OP_SET_LEVEL_CAP:
				Fighter.LEVEL_CAP = (byte) readInt(cmd[3]);
				break;
			case OP_SET_ESCAPABLE:
				MainCanvas.escapable = readBool(cmd[3]);
				break;
			case OP_SET_BANNER: {
				String text = readString(cmd[3]);
				// The text "null" removes the banner.
				if ( text.equals("null") ) {
					GameView.banner = null;
					break;
				}
				GameView.banner = text;
				break;
			}
			case OP_LOCK_STATE:
				Fighter.stateLocked = readBool(cmd[3]);
				break;
		}
		// Reached only by cases that break; reporting the label marks this leaf done and advances
		// its parents.
		executeLabel(cmd[1]);
	}

	/**
	 * Sets the current actor's action and next action to -6 while actorsFrozen and to -1
	 * otherwise, restarts it at frame 0, and clears MainCanvas.keyFlags so held input does not
	 * carry over.
	 */
	public static void resetState(){
		if ( GameView.actorsFrozen ) {
			Fighter hero = GameView.actors[GameView.currentActor];
			GameView.actors[GameView.currentActor].nextAction = -6;
			hero.actionState = -6;
		}
		else {
			Fighter hero = GameView.actors[GameView.currentActor];
			GameView.actors[GameView.currentActor].nextAction = -1;
			hero.actionState = -1;
		}

		GameView.actors[GameView.currentActor].frameIndex = 0;
		MainCanvas.keyFlags = 0;
	}


	/**
	 * 跳转到其它场景
	 * @param scriptId 场景编号
	 * @param scriptX 起始坐标
	 * @param scriptY 起始坐标
	 * @param mode 标记
	 */
	public static void scheduleRestore(int scriptId, int scriptX, int scriptY, int mode)
	{
		pendingScriptId = scriptId;
		pendingX = scriptX;
		pendingY = scriptY;
		pendingMode = mode;
		// pendingFlag lets OP_SAVE know to call restorePending.
		pendingFlag = true;
	}

	public static void restorePending()
	{
		// Sets the stored target position and mode, then queues the stored script id with
		// GameView.
		GameView.setTarget(pendingX, pendingY, pendingMode, true );
		GameView.queueScript(pendingScriptId);
	}
}
