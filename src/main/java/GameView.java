/*
 * Runs the play screen and keeps its state in static fields. updateGame moves actors, pickups and
 * projectiles and resolves hits. paintScene draws the map, actors, shots, effects and overlays,
 * and also advances their timers. The bag is a Vector of short arrays whose second entry packs an
 * item kind above bit 10 and an index below it; countOf, hasRoom, addItem and removeItem work on
 * these entries, and refreshStats keeps the two quick-slot rows in step with them. Static loaders
 * read item, equipment, shot, fighter, formula and skill tables from data streams into arrays here
 * and in PakLoader and Template. Levels move through queueScript, startLevel and resetLevel, while
 * fades and scroll bars pass control to a ScriptRunner label through flushNext when they finish.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameView
{

	MainCanvas canvas;
	/**
	 * Set by the constructor; loadActors hands it to each new Fighter.
	 */
	public static GameView instance;


	/**
	 * Kind codes stored above bit 10 of a packed key. itemByKind has cases for the first four
	 * only; any other kind prints a message there and gives null.
	 */
	static final byte KIND_ITEM = 0;
	static final byte KIND_EQUIP = 1;
	static final byte KIND_CRUDE = 2;
	static final byte KIND_OTHER = 3;
	static final byte KIND_FIGHTER = 4;

	/**
	 * startLevel sets all ten to true. paintScene reads entries 0, 1, 3 and 4 to gate map, actors,
	 * schedules and effects.
	 */
	static boolean[] flags = new boolean[10];
	/**
	 * Bag entries built by newSlot as {1, packed key, count}, with a fourth entry of -1 for
	 * equipment. The same item may fill several entries, each capped at its maxStack.
	 */
	static Vector slots = new Vector();
	/**
	 * Dropped loot as {x, y, packed key or negative gold amount, life, state}. The state starts
	 * negative as a delay, counts up to 0 in updatePickups, then counts up again in attractPickups
	 * while the loot flies to actor 0.
	 */
	static Vector pickups = new Vector();
	/**
	 * Upper bound on bag entries that hasRoom and addItem work to.
	 */
	static final int MAX_SLOTS = 150;
	/**
	 * Kind-0 item table from loadItems; its duration field picks the effect in useItem and the
	 * filter in slotsMatchingItems.
	 */
	static StatusEffect[] items;


	/**
	 * Kind-1 table from loadEquips; direction is the field slotsMatchingEquips filters on.
	 */
	static Sprite[] equipments;
	static IconDef[] crudeItems;
	static IconDef[] otherItems;
	static final byte TARGET_NONE = 0;
	static final byte TARGET_SELF = 1;
	static final byte TARGET_ALLY = 2;
	static final byte TARGET_ENEMY = 10;
	/**
	 * Scratch list shared by the slotsOf and slotsMatching methods. Each call clears it first and
	 * keeps bag positions as strings.
	 */
	static Vector tempIndices = new Vector();
	static Template[] skills;
	/**
	 * Built by loadActors; index 0 is the one that pickups fly to, auto-use heals and save state
	 * is taken from.
	 */
	static Fighter[] actors;
	public static MapView camera;
	/**
	 * Index into actors of the fighter that gets keys and that the camera follows.
	 */
	public static byte currentActor;
	/**
	 * Script number startLevel loads when scriptQueued is set; queueScript and restoreState write
	 * it.
	 */
	static byte scriptId = 0;
	public static boolean exitRequested = false;
	public static int gold;

	public static boolean actorsFrozen;
	public static boolean enabled = true;
	public static final byte SCRIPT_RUN = 1;
	/**
	 * Passed with roleGroups to loadFighterImages by prepareLevel.
	 */
	public static short[] roleIds = { 0 };
	public static byte[][] roleGroups;
	public static String[] names;
	public static byte[][] levelData;
	public static String[] texts;
	public static byte phase = 0;
	static boolean busy;
	/**
	 * Sign of this picks the direction of updateScroll; each unit moves the bars 4 pixels per
	 * frame.
	 */
	static int scrollVelocity;
	/**
	 * Kept between 0 and SCROLL_LIMIT by updateScroll.
	 */
	int scrollOffset;
	static final int SCROLL_LIMIT = 32;
	/**
	 * Frames left for the red border in drawFlash. Only positive values count down, so a negative
	 * value keeps it on until reset. burstFrames works the same way.
	 */
	static int flashFrames;
	static int burstFrames;
	/**
	 * drawFade uses 15 and 3 as literals with the same values.
	 */
	static final int FADE_STRIP = 15;
	static final int FADE_STEP = 3;
	static int fadeInFrame;
	static int fadeOutFrame;
	/**
	 * 0 for no fade, 1 while strips cover the screen, 2 while they clear again; set by startFade
	 * and reset to 0 when a clear ends.
	 */
	static byte fadeState;
	/**
	 * 0 lets the tint fade away; 1 and 2 index the colour table in drawTint, shifted down by one.
	 */
	static byte tintState;
	/**
	 * ARGB value; drawTint moves the alpha in the top byte by 8 per frame.
	 */
	static int tintColor;
	/**
	 * When not null, paintScene blinks it every two ticks; startLevel clears it.
	 */
	static String banner = null;
	/**
	 * Point the camera is centred on; updateGame recomputes it from the current actor unless
	 * autoFollow is set.
	 */
	public static int cameraX;
	public static int cameraY;

	static boolean autoFollow = false;
	/**
	 * Gates every bumpCombo call in the hit code.
	 */
	static boolean comboEnabled = true;
	/**
	 * When false updateGame does nothing but the message and tick checks.
	 */
	static boolean updating = true;
	/**
	 * Gates Config.updateTick in updateGame while textMode is 0.
	 */
	static boolean autoCollect = true;
	static boolean optionEnabled = true;
	/**
	 * Percent of the maximum below which updateGame uses a quick-slot item; with maxHp 200 and 50,
	 * a potion is used once hp drops below 100.
	 */
	static byte HP_THRESHOLD = 50;
	static byte MP_THRESHOLD = 50;

	/**
	 * Per quick-slot row, kind-0 item ids in order of preference; row 0 serves HP and row 1 MP in
	 * updateGame.
	 */
	static byte[][] QUICK_SLOT_ITEMS =
	{
		{ 0, 1 },
		{ 2, 3 }
	};

	/**
	 * Per row, the chosen item id and how many the bag holds, as filled by refreshStats.
	 */
	static short[][] quickSlots =
	{
		{ 0, 0 },
		{ 0, 0 }
	};

	/**
	 * Hits in the current combo, capped at 9999; resolveCollisions resets it after 30 calls with
	 * no bumpCombo.
	 */
	static int killCombo;
	static int comboTimer;
	/**
	 * Source regions in image 9 of set 9 passed to drawImageRegion by drawComboCounter, read as x,
	 * y, width, height; the y values 0, 31 and 61 follow from each row above plus its height.
	 */
	byte[][] HUD_LAYOUT =
	{
		{ 0, 0, 64, 31 },
		{ 0, 31, 61, 30 },
		{ 0, 61, 64, 31 },
		{ 64, 0, 25, 19 },
		{ 64, 19, 20, 13 },
		{ 67, 32, 6, 11 },
		{ 73, 32, 5, 4 },
		{ 61, 42, 7, 6 },
		{ 61, 48, 3, 6 },
		{ 67, 49, 6, 8 },
		{ 73, 52, 7, 5 },
		{ 64, 57, 13, 8 }
	};

	/**
	 * Animation step of the combo frame; comboShown is the number it draws, taken from killCombo
	 * at step 2.
	 */
	static int comboPhase = 0;
	static int comboShown = 1;

	/**
	 * While above 0, side-3 fighters and kind-3 shots cannot hit; resolveCollisions counts it down
	 * by one per call.
	 */
	static short cooldown;

	/**
	 * Live shots as laid out by spawnProjectile: kind, x, y, vx, vy, shot type, life, frame,
	 * damage, hit type, attr.
	 */
	static Vector projectiles = new Vector();

	static final byte FX_IDLE = 0;
	static final byte FX_HIT = 1;
	static final byte FX_BURN = 2;
	static final byte FX_ICE = 3;
	static final byte FX_ZAP = 4;
	static final byte FX_HEAL = 5;
	static final byte FX_BUFF = 6;
	static final byte FX_SHIELD = 7;
	static final byte FX_POISON = 8;
	static final byte FX_SUMMON = 9;
	static final byte FX_DEATH = 10;

	/**
	 * Scratch output of setDirection. The low bit marks rightward and the 2 bit downward motion;
	 * it must be set again before each shot is used because all shots share it.
	 */
	int facing;
	/**
	 * Scratch output of setDirection: 0 level or still, 1 diagonal, 2 straight up or down.
	 */
	int frameDir;

	/**
	 * Scratch hit box size set by setSize from the shot table.
	 */
	int hitWidth;
	int hitHeight;
	/**
	 * When false, handleKey stops after the actor gets the key, and drawPlayHud skips the two
	 * corner images.
	 */
	static boolean active = true;
	/**
	 * A value of -1 in any of x, y or z means no target, and syncPlayerPos does nothing.
	 */
	static short targetX = -1;
	static short targetY = -1;
	static short targetZ = -1;
	static boolean targetCollides;
	static boolean scriptQueued;
	static boolean saveLocked;
	static boolean menuLocked;
	static boolean skillCheckEnabled;
	static boolean invisible;
	static boolean hardMode;
	static int duration;
	static byte clearFlag;
	static int zoomTarget;
	static int zoomState;

	static byte screenFlashFrames = 0;
	static int screenFlashColor = 0;
	static int shockFrames;
	static int SWAY_AMP = 2;
	static boolean spectating = false;
	/**
	 * Save slot startLevel loads first when it is 0 or more, then resets to -1.
	 */
	static byte pendingScript = -1;
	/**
	 * startLevel moves this from 0 to 4 as each loading step finishes.
	 */
	static int loadStage;//地图加载步骤
	static byte NO_SCRIPT = 99;
	private static final byte MAX_LEVEL = (byte) 25;
	private static final byte ROLE_LIMIT = (byte) 11;
	/**
	 * Frame index for drawSpinner and loops left; a count of -1 loops forever and 0 hides it.
	 */
	static int spinIndex = 0;
	static int spinCount = 0;
	/**
	 * Each entry is {packed key, negative gold or 1023, frames left}; drawPickupText counts the
	 * frames down.
	 */
	static Vector floatTexts = new Vector();
	/**
	 * Frames left for the messages band; a negative value keeps it shown.
	 */
	static int messageTimer = 0;
	static String[] messages;
	static final byte STATE_IDLE = 0;
	static final byte STATE_MENU = 1;
	static final byte STATE_BATTLE = 2;
	static final byte STATE_PAUSE = 3;
	static final byte STATE_DEAD = 4;
	static final byte STATE_SHOP = 5;
	static final byte STATE_TALK = 6;
	static final byte STATE_SAVE = 7;
	static final byte STATE_LOAD = 8;
	static final byte STATE_SETTINGS = 9;
	static final byte STATE_HELP = 10;
	static final byte STATE_QUIT = 11;
	static final byte STATE_END = 12;
	static final byte STATE_CUTSCENE = 13;
	static boolean taskDone;
	byte pendingMode;
	/**
	 * Holds the last scheduled start so scheduleStart can cancel it before making a new one.
	 */
	static Timer timer;

	static ScriptRunner transitionRunner;//剧本类



	/**
	 * Label flushNext runs on transitionRunner.
	 */
	static short transitionLabel;


	/**
	 * Packs kind above bit 10 and the index into the low 10 bits, so kind 1 with index 5 gives
	 * 1029. The index must be below 1024 or it spills into the kind.
	 */
	public static short packKey(int kind, int item)
	{

		return (short)((kind << 10) | item);
	}

	/**
	 * Arithmetic shift, so a negative value such as a gold pickup of -5 gives kind -1.
	 */
	public static byte kindOf(int packed)
	{
		return (byte)(packed >> 10);
	}

	/**
	 * Keeps the low 10 bits; for -5 this gives 1019, which is why callers test gold before using
	 * the index.
	 */
	public static short indexOf(int packed)
	{
		return (short)(packed & 0x3FF);
	}

	/**
	 * Sums every matching entry because one item can spread over several stacks.
	 */
	static short countOf(int kind, int item)
	{
		short total = 0;
		for (int i = 0; i < slots.size(); i++)
		{
			short[] slot = (short[])slots.elementAt(i);
			byte slotType = kindOf(slot[1]);
			short itemId = indexOf(slot[1]);
			if (slotType == kind && itemId == item)
			{
				total+=slot[2];
			}
		}
		return total;
	}

	/**
	 * Takes a slot-shaped array and adds its count only when hasRoom passes, so the bag is never
	 * partly filled.
	 */
	static boolean addStack(short[] itemIn, boolean disp)
	{
		byte kind = kindOf(itemIn[1]);
		short itemID = indexOf(itemIn[1]);
		short count = itemIn[2];
		if (!hasRoom(kind, itemID, count))
		{
			return false;
		}
		addItem(kind, itemID, count, disp);
		return true;
	}

	static boolean tryAdd(int kind, int item, int quantity, boolean disp)
	{

		if (!hasRoom(kind, item, quantity))
		{
			return false;
		}
		addItem(kind, item, quantity, disp);
		return true;
	}

	/**
	 * First counts free entries times maxStack. If that is short, it adds the free space in
	 * matching stacks one by one. With 148 entries, maxStack 99 and a request of 250, free entries
	 * give 198, and the scan must find 52 more. Shows a message and returns false when the total
	 * still falls short.
	 */
	static boolean hasRoom(int kind, int item, int quantity)
	{
		short maxStack = itemByKind(kind, item).maxStack;
		int size = slots.size();
		int room = (MAX_SLOTS - size) * maxStack;
		if (room >= quantity)
		{
			return true;
		}
		for (int i = 0; i < size; i++)
		{
			short[] slot = (short[])slots.elementAt(i);
			byte k = kindOf(slot[1]);
			short it = indexOf(slot[1]);
			if (k == kind && it == item)
			{
				room += maxStack - slot[2];
			}
			if (room >= quantity)
			{
				return true;
			}
		}
		MainCanvas.startText(new String[]{"空间不足！"});
		return false;
	}

	/**
	 * Fills matching stacks in bag order, then appends new entries of at most maxStack until the
	 * quantity is gone. With maxStack 10, a stack of 7 and 15 to add, the stack takes 3, a new
	 * entry takes 10 and another takes 2. It stops at MAX_SLOTS, so callers check hasRoom first.
	 */
	static void addItem(int kind, int item, int quantity, boolean disp)
	{
		int requested = quantity;
		short maxStack = itemByKind(kind, item).maxStack;
		int i = 0;
		while (i < MAX_SLOTS)
		{
			// Positions past the end of the Vector are the new entries; each append makes the next
			// index equal to the size again.
			if (i < slots.size())
			{
				short[] slot = (short[])slots.elementAt(i);
				byte k = kindOf(slot[1]);
				short it = indexOf(slot[1]);
				if (k == kind && it == item)
				{
					int space = maxStack - slot[2];
					int add = Math.min(quantity, space);
					slot[2] += add;
					quantity -= add;
				}
			}
			else
			{
				int count = Math.min(quantity, maxStack);
				slots.addElement(newSlot(kind, item, count));
				quantity -= count;
			}
			if (quantity == 0)
			{
				if (disp)
				{
					// Uses the amount asked for, not the part that fitted into the last stack.
					MainCanvas.startText(new String[]{"获得"+itemByKind(kind, item).name+"x"+requested});
				}
				EventList.onProgress(kind, item, requested);
				break;
			}
			i++;
		}
		// Runs even when no item was added, so quick slots match the bag after any kind-0 change.
		refreshStats(kind, item);
		if (kind == KIND_EQUIP)
		{
			Achievement.tryComplete(1, 4);
			Achievement.tryComplete(1, 5);
			Achievement.tryComplete(1, 6);
			Achievement.tryComplete(1, 7);
		}
	}

	/**
	 * Equipment gets a fourth entry of -1; other kinds get three.
	 */
	public static short[] newSlot(int kind, int item, int count)
	{
		switch (kind)
		{
			case KIND_EQUIP:
				return new short[] { 1, packKey(kind, item), (short)count , -1};
			case KIND_ITEM:
			case KIND_CRUDE:
			case KIND_OTHER:
			default:
				return new short[] { 1, packKey(kind, item), (short)count };//1标识 第三个量
		}

	}

	/**
	 * Compares against the packed key, not a bag position. It moves the first entry with that key
	 * so it ends at position to, counted after its removal.
	 */
	public static void moveSlot(int from, int to)
	{
		for (int x = 0; x < slots.size(); x++)
		{
			short[] slot = (short[])slots.elementAt(x);

			if (slot[1] == from)
			{
				slots.removeElementAt(x);
				slots.insertElementAt(slot, to);
				break;
			}
		}
	}

	/**
	 * Looks from the end and changes only the last matching stack. Returns true when that stack is
	 * removed or nothing matched, and false when the stack only shrank. A count bigger than the
	 * stack takes the whole stack and no more.
	 */
	public static boolean removeItem(int kind, int item, int count)
	{
		for (int i = slots.size() - 1; i >= 0; i--)
		{
			short[] slot = (short[])slots.elementAt(i);
			byte k = kindOf(slot[1]);
			short it = indexOf(slot[1]);
			if (k == kind && it == item)
			{
				EventList.onProgress(kind, item, -count);
				if (slot[2] <= count)
				{
					slots.removeElementAt(i);
					refreshStats(kind, item);
					return true;
				}
				else
				{
					slot[2] = (short)Math.max(0, slot[2] - count);
					refreshStats(kind, item);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Works on a bag position rather than a key; a count equal to or above the stack removes the
	 * entry.
	 */
	public static void reduceSlot(int slotIndex, int count)
	{
		short[] slot = (short[])slots.elementAt(slotIndex);
		if (slot[2] > count)
		{
			slot[2] -= count;
			refreshStats(kindOf(slot[1]), indexOf(slot[1]));
		}
		else
		{
			slots.removeElementAt(slotIndex);
			refreshStats(kindOf(slot[1]), indexOf(slot[1]));
		}
	}

	/**
	 * Returns bag positions of every entry of the kind, in bag order.
	 */
	public static short[] slotsOfKind(int kind)
	{
		tempIndices.removeAllElements();
		for (int i = 0; i < slots.size(); i++)
		{
			short[] slot = (short[])slots.elementAt(i);
			if (kindOf(slot[1]) == kind)
			{
				tempIndices.addElement(i + "");
			}
		}
		int count = tempIndices.size();
		short[] result = new short[count];
		for (int i = 0; i < count; i++)
		{
			result[i] = Short.parseShort((String)tempIndices.elementAt(i));
		}
		return result;
	}

	/**
	 * Returns positions of kind-0 entries whose duration field equals any of the given values.
	 */
	public static short[] slotsMatchingItems(byte[] acceptable)
	{
		tempIndices.removeAllElements();
		for (int i = 0; i < slots.size(); i++)
		{
			short[] slot = (short[])slots.elementAt(i);
			byte kind = kindOf(slot[1]);
			short item = indexOf(slot[1]);
			if (kind == KIND_ITEM)
			{
				for (int j = 0; j < acceptable.length; j++)
				{
					if (items[item].duration == acceptable[j])
					{
						tempIndices.addElement(i + "");
						break;
					}
				}
			}
		}
		int count = tempIndices.size();
		short[] result = new short[count];
		for (int i = 0; i < count; i++)
		{
			result[i] = Short.parseShort((String)tempIndices.elementAt(i));
		}
		return result;
	}

	public static short[] slotsMatchingEquips(byte[] acceptable)
	{
		tempIndices.removeAllElements();
		// The result always starts with -1, ahead of any matching position.
		tempIndices.addElement("-1");
		for (int i = 0; i < slots.size(); i++)
		{
			short[] slot = (short[])slots.elementAt(i);
			if (kindOf(slot[1]) == KIND_EQUIP)
			{
				// Matches equipment by its direction field against the given values.
				Sprite equip = equipments[indexOf(slot[1])];
				for (int j = 0; j < acceptable.length; j++)
				{
					if (equip.direction == acceptable[j])
					{
						tempIndices.addElement(i + "");
						break;
					}
				}
			}
		}
		int count = tempIndices.size();
		short[] result = new short[count];
		for (int i = 0; i < count; i++)
		{
			result[i] = Short.parseShort((String)tempIndices.elementAt(i));
		}
		return result;
	}

	/**
	 * Copies the bag entry into the actor's slot with entry 0 set to 0 and the count set to 1,
	 * keeping the key and any fourth entry. exp is saved around recalc so it ends with the value
	 * it had before.
	 */
	public static void setActorSlot(Fighter actor, int slotIndex, short[] slot)
	{
		actor.equips[slotIndex] = new short[slot.length];
		for (int i = 0; i < slot.length; i++)
		{
			switch (i)
			{
				case 0:
					actor.equips[slotIndex][i] = 0;
					break;
				case 2:
					actor.equips[slotIndex][i] = 1;
					break;
				default:
					actor.equips[slotIndex][i] = slot[i];
					break;
			}
		}
		int savedExp = actor.exp;
		actor.recalc();
		actor.exp = savedExp;
		actor.buildPartImages();
	}

	/**
	 * The old piece is returned first, then the new one is copied and one unit is taken from the
	 * bag. If the bag is full, unequip keeps the old piece, nothing is equipped and it returns false.
	 */
	public static boolean equipSlot(Fighter actor, int slotIndex, int bagIndex)
	{
		unequipSlot(actor, slotIndex);
		if (actor.equips[slotIndex] != null) return false;
		setActorSlot(actor, slotIndex, (short[])slots.elementAt(bagIndex));
		reduceSlot(bagIndex, 1);
		return true;
	}

	/**
	 * Puts one unit back into the bag with no message. If addStack fails the piece stays on, which
	 * equipSlot checks.
	 */
	public static void unequipSlot(Fighter actor, int slotIndex)
	{
		if (actor.equips[slotIndex] == null) return;
		if (addStack(new short[] { 0, actor.equips[slotIndex][1], 1 }, false))
		{
			actor.equips[slotIndex] = null;
			int savedExp = actor.exp;
			actor.recalc();
			actor.exp = savedExp;
			actor.buildPartImages();
		}
	}

	public static IconDef itemOf(short[] slot)
	{
		return itemByKind(kindOf(slot[1]), indexOf(slot[1]));
	}

	/**
	 * The arrays hold StatusEffect, Sprite and IconDef objects, all returned as IconDef, so
	 * callers can only rely on the shared fields such as name, price and iconId.
	 */
	public static IconDef itemByKind(int kind, int index)
	{
		switch (kind)
		{
			case KIND_ITEM:
				return items[index];

			case KIND_EQUIP:
				return equipments[index];

			case KIND_CRUDE:
				return crudeItems[index];

			case KIND_OTHER:
				return otherItems[index];
			default:
				System.out.println("no such kind item!");
		}

		return null;
	}

	/**
	 * Sets entry 0 of each short array in the Vector to 0; any Vector of such arrays works.
	 */
	public static void clearFlags(Vector actors)
	{
		for (int i = 0; i < actors.size(); i++)
		{
			((short[])actors.elementAt(i))[0] = 0;
		}
	}

	/**
	 * Negative amounts spend, clamped at 0: gold 30 and amount -50 leave 0.
	 */
	public static void addGold(int amount)
	{
		gold = Math.max(0, gold + amount);
		Achievement.tryComplete(1, 8);
	}

	/**
	 * Uses slot[1] straight as an index; a kind-0 key packs to the plain index, since 0 shifted
	 * left stays 0. It needs a nonzero cost and a duration of 0, 1, 5, 8 or 12.
	 */
	public static boolean isUsable(short[] slot)
	{
		StatusEffect item = items[slot[1]];
		if (item.cost == 0)
		{
			return false;
		}
		if (item.duration != 0 && item.duration != 1 && item.duration != 5 && item.duration != 12 && item.duration != 8)
		{
			return false;
		}
		return true;
	}

	/**
	 * The item's duration picks the effect. A full bar shows a message and returns without using
	 * the item. Cases 8 and 13 also return at once and use nothing. Every other path ends by
	 * taking one unit from the last matching stack.
	 */
	public static void useItem(short[] slot, Fighter target)
	{
		StatusEffect item = items[slot[1]];
		String feedback = "";
		switch (item.duration)
		{
			case 0:
				if (target.hp >= target.maxHp)
				{
					MainCanvas.startText(new String[]{"生命已满"});
					return;
				}
				// Flat range plus damage percent of the maximum, capped at the missing amount.
				// With range 50, damage 10, maxHp 300 and hp 100, this gives 50 + 30 = 80, below
				// the 200 missing.
				int hpHeal = Math.min(item.range + item.damage * target.maxHp / 100, target.maxHp - target.hp);
				target.hp += hpHeal;
				feedback = "生命恢复了" + hpHeal + "点";
				Achievement.healPotionsUsed++;
				Achievement.tryComplete(2, 4);
				break;
			case 1:
				if (target.mp >= target.maxMp)
				{
					MainCanvas.startText(new String[]{"法力已满"});
					return;
				}
				int mpHeal = Math.min(item.range + item.damage * target.maxMp / 100, target.maxMp - target.mp);
				target.mp += mpHeal;
				feedback = "法力恢复了" + mpHeal + "点";
				break;
			case 5:
				// A lasting growth gain: damage picks the stat and range is the amount. recalc is
				// run with exp saved around it.
				switch (item.damage)
				{
					case 0:
						target.growthHp += item.range;
						feedback = "生命上限提升" + item.range + "点";
						break;
					case 1:
						target.growthMp += item.range;
						feedback = "法力上限提升" + item.range + "点";
						break;
					case 2:
						target.growthAtk += item.range;
						feedback = "攻击提升" + item.range + "点";
						break;
					case 3:
						target.growthDef += item.range;
						feedback = "防御提升" + item.range + "点";
						break;
				}
				int savedExp = target.exp;
				target.recalc();
				target.exp = savedExp;
				break;
			case 8:
				return;
			case 12:
				// This effect stays blocked while Config.flags[5] is 0.
				if (Config.flags[5] == 0)
				{
					MainCanvas.startText(new String[]{"暂不能使用"});
					return;
				}
				if (target.gauge >= target.maxGauge)
				{
					MainCanvas.startText(new String[]{"怒气已满"});
					return;
				}
				target.gauge = target.maxGauge;
				feedback = "怒气已回满";
				break;
			case 13:
				return;
		}
		removeItem(kindOf(slot[1]), indexOf(slot[1]), 1);
		// The text is shown only in canvas state 32; other states use the item silently.
		if (MainCanvas.currentState == 32)
		{
			MainCanvas.startText(new String[]{"使用了#B" + item.name, feedback});
		}
	}

	public GameView()
	{
		instance = this;
		canvas = MainCanvas.instance;
		// The view is 240 by 320 pixels, the same size the overlay code draws to.
		camera = new MapView(this, 240, 320);
	}

	/**
	 * Clears run state before a save row is applied. Each field is looked up in the Config tables A,
	 * which must be loaded first.
	 */
	static void restoreState(short[] row)
	{
		targetX = -1;
		targetY = -1;
		targetZ = -1;
		exitRequested = false;
		gold = 0;//重置
		EventList.activeTasks.removeAllElements();
		for (int i = 0; i < EventList.taskStates.length; i++)
		{
			EventList.taskStates[i] = 0;
		}
		slots.removeAllElements();
		// With the bag just emptied, this sets both quick-slot counts to 0, so auto-use stops.
		refreshStats(KIND_ITEM, 0);
		Config.reset();
		scriptId = (byte)Config.lookupInt(row[0], Config.textsA, Config.valuesA);
		GMIDlet.fpsLimit = (short)Config.lookupInt(row[1], Config.textsA, Config.valuesA);
		currentActor = (byte)Config.lookupInt(row[2], Config.textsA, Config.valuesA);
		camera.tickPhase = 0;
	}

	/**
	 * One loading stage per action, each step between showHint calls with false and then true.
	 * Stage 0 loads icons, role data, the database, skills and UI data. Stage 1 loads image sets.
	 * Stage 2 loads heads, effects, objects, global events, achievements and both save slots, then
	 * image set 8.
	 */
	void loadResources(int action)
	{
		switch (action)
		{
			case 0:
				loadIcons();
				MainCanvas.showHint("数据库", false);
				PakLoader.loadDatabase();
				MainCanvas.showHint("数据库", true);
				MainCanvas.showHint("技能", false);
				loadSkills();
				MainCanvas.showHint("技能", true);
				MainCanvas.showHint("UI", false);
				GameScreen.loadGameInfo();

				MainCanvas.showHint("UI", true);
				break;
			case 1:
				MainCanvas.showHint("other图片", false);
				Painter.loadImageSet(9);
				MainCanvas.showHint("other图片", true);
				MainCanvas.showHint("face图片", false);
				Painter.loadImageSet(18);


				PakLoader.loadFacePak(new String[]{"0"});//头像登场


				MainCanvas.showHint("face图片", true);
				MainCanvas.showHint("UI图片", false);
				Painter.loadImageSet(11);
				MainCanvas.showHint("UI图片", true);
				break;
			case 2:
				Painter.loadListedImages(5, new String[]{"1", "2", "3", "4", "5"});
				PakLoader.loadHeadPak(new String[]{"1", "2", "3", "4", "5"});//头像载入
				MainCanvas.showHint("效果数据", false);
				PakLoader.loadEffectPak();
				MainCanvas.showHint("效果数据", true);
				MainCanvas.showHint("效果图片", false);
				Painter.loadImageSet(3);
				MainCanvas.showHint("效果图片", true);
				MainCanvas.showHint("特效组", false);
				loadEffectGroups();
				MainCanvas.showHint("特效组", true);
				MapView.unitTable = PakLoader.loadShortGrid("/data/Def_Obj.dat");
				try
				{
					MainCanvas.showHint("全局事件", false);
					Config.loadGlobalEvents();
					MainCanvas.showHint("全局事件", true);
				}
				catch (Exception e)
				{
					// A failure here is only printed, so the later loading still runs.
					e.printStackTrace();
				}


				Achievement.initEntries();
				MainCanvas.showHint("存档", false);
				SaveStore.initStore();
				SaveStore.loadSlot(0, false);
				SaveStore.loadSlot(1, false);
				SaveStore.loadGameData();

				MainCanvas.showHint("存档", true);
				Painter.loadImageSet(8);


				break;
		}
	}

	/**
	 * Draws image 75 twice as bars at the top and bottom edges. At offset 0 they sit just off
	 * screen; at 32 they are fully in. A velocity of 1 takes 8 frames to go from 0 to 32. Reaching
	 * either end stops the bars and runs the waiting label once.
	 */
	public void updateScroll()
	{
		scrollOffset += scrollVelocity * 4;
		if (scrollOffset < 0)
		{
			scrollOffset = 0;
			scrollVelocity = 0;
			flushNext();
		}
		else if (scrollOffset > SCROLL_LIMIT)
		{
			scrollOffset = SCROLL_LIMIT;
			scrollVelocity = 0;
			flushNext();
		}
		Painter.drawImage(11, 75, camera.viewX, camera.viewY - SCROLL_LIMIT + scrollOffset, (byte)0, (byte)2, 4999);
		Painter.drawImage(11, 75, camera.viewX, camera.viewY + 320 - scrollOffset, (byte)0, (byte)0, 4999);
	}

	/**
	 * Draws two nested one-pixel borders whose colour swaps each tick.
	 */
	void drawFlash(int x, int y, int z)
	{
		if (flashFrames == 0)
		{
			return;
		}
		if (flashFrames > 0)
		{
			flashFrames--;
		}
		int[] colors =
		{
			0xFF0000,
			0xFF6D6D
		};
		Painter.drawRect(x, y, 239, 319, false, (byte)0, colors[MainCanvas.globalTick % colors.length], z);
		Painter.drawRect(x + 1, y + 1, 237, 317, false, (byte)0, colors[MainCanvas.globalTick % colors.length], z);
	}

	/**
	 * Draws the same image four times at 120 by 160 offsets, one per quarter of the 240 by 320
	 * screen, each with a different last byte value.
	 */
	void drawBurst(int x, int y, int z)
	{
		if (burstFrames == 0)
		{
			return;
		}
		if (burstFrames > 0)
		{
			burstFrames--;
		}
		Painter.drawImage(9, 11, x, y, (byte)0, (byte)0, z);
		Painter.drawImage(9, 11, x + 120, y, (byte)0, (byte)1, z);
		Painter.drawImage(9, 11, x, y + 160, (byte)0, (byte)2, z);
		Painter.drawImage(9, 11, x + 120, y + 160, (byte)0, (byte)3, z);
	}

	/**
	 * A fade-out leaves fadeInFrame as it is, so it expects a fade-in to have covered the screen
	 * first.
	 */
	static void startFade(boolean out)
	{
		if (out)
		{
			fadeState = 2;
		}
		else
		{
			fadeState = 1;
			fadeInFrame = 0;
			fadeOutFrame = 0;
		}
	}

	/**
	 * Seventeen 15-pixel strips, enough to span 240 pixels, each grow 3 pixels per frame, one
	 * frame behind the strip to their left. At fadeInFrame 3, strips 0, 1 and 2 are 9, 6 and 3
	 * wide. The last strip is full at frame 21, so the test against 22 waits until all are covered
	 * before running the label. While covered it stays in state 1; flushNext clears its runner, so
	 * later calls do nothing.
	 */
	static void drawFade(int z)
	{
		if (fadeState == 0) return;
		int strips = 17;
		int stripH = 15;
		for (int i = 0; i < strips; i++)
		{
			int open = Math.max(0, Math.min(stripH, (fadeInFrame - i) * 3));
			int shut = Math.max(0, Math.min(stripH, (fadeOutFrame - i) * 3));
			int drawW = Math.max(0, open - shut);
			Painter.drawRect(camera.viewX + i * stripH, camera.viewY, drawW, 320, true, (byte)0, 0x000000, z);
		}
		switch (fadeState)
		{
			case 1:
				fadeInFrame++;
				if (fadeInFrame > strips + 5)
				{
					flushNext();
				}
				break;
			case 2:
				fadeOutFrame++;
				if (fadeOutFrame > strips + 5)
				{
					flushNext();
					fadeState = 0;
				}
				break;
		}
	}

	/**
	 * Fills the screen with tintColor, whose alpha rises by 8 per frame up to 128 while tintState
	 * is 1 or 2. With tintState 0 the alpha falls by 8 until it would go below 0, and then nothing
	 * is drawn.
	 */
	static void drawTint(int z)
	{
		if (tintColor == 0 && tintState == 0)
		{
			return;
		}
		int[] c =
		{
			0x000000,
			0xFF0000
		};
		int alpha = tintColor >>> 24;
		if (tintState <= 0)
		{
			alpha -= 8;
		}
		else
		{
			alpha = Math.min(alpha + 8, 128);
		}
		if (alpha < 0)
		{
			tintState = 0;
			return;
		}
		if (tintState > 0)
		{
			tintColor = (alpha << 24) | c[tintState - 1];
		}
		else
		{
			tintColor = (alpha << 24) | (tintColor & 0x00FFFFFF);
		}
		Painter.fillRect(camera.viewX, camera.viewY, 240, 320, tintColor, z);
	}

	/**
	 * Also advances timers: schedules, pickups, flashes, tint, scroll, fade and messages count
	 * down here. The call order decides which timers move in a frame, while the z values decide
	 * layering.
	 */
	public void paintScene(Graphics g)
	{
		camera.clearScreen(g);
		if (flags[0])
		{
			camera.render(g);
		}
		if (flags[1])
		{
			drawActors(g);
		}
		if (Template.overlayShown)
		{
			Painter.drawImageRegion(9, 12, camera.viewX + camera.screenWidth / 2 - 13, camera.viewY + 300, (GMIDlet.frameCount % 3) * 25, 0, 25, 40, (byte)2, (byte)0, 2000);
		}
		drawProjectiles();
		Fighter.drawDamageNumbers();
		if (flags[3])
		{
			ScheduleManager.fireQueued();
			ScheduleManager.runSchedules();
		}
		if (flags[4])
		{
			camera.drawEffects();
		}

		updatePickups();

		drawBurst(camera.viewX, camera.viewY, 5000);
		drawFlash(camera.viewX, camera.viewY, 5000);
		drawPlayHud(g, camera.viewX, camera.viewY);
		drawTint(5000);
		updateScroll();
		if (killCombo > 1)
		{
			drawComboCounter(9998);
		}
		drawFade(5000);
		drawPickupText();
		drawMessage();
		if (banner != null && MainCanvas.globalTick / 2 % 2 == 0)
		{
			Painter.drawText(banner, camera.viewX + 120, camera.viewY + 45, (byte)3, 0xFFFFFF, 0xFF0000, 10000);
		}
	}

	public void updateGame()
	{
		// Starts text mode 9 when messages are waiting and no text is showing.
		if (MainCanvas.messageQueue.size() > 0 && MainCanvas.textMode == 0)
		{
			MainCanvas.textMode = 9;
			MainCanvas.scrollTick = 0;
		}
		if (MainCanvas.textMode == 0 && autoCollect)
		{
			Config.updateTick();
		}
		// Text modes 1, 4 and 10 freeze all actor, pickup and shot updates; collisions run only in
		// mode 0.
		if (updating && MainCanvas.textMode != 1 && MainCanvas.textMode != 4 && MainCanvas.textMode != 10)
		{
			updateActors();
			attractPickups();
			advanceProjectiles();
			if (MainCanvas.textMode == 0)
			{
				resolveCollisions();
			}
			if (Config.playerControl)
			{
				// Row 0 feeds HP and row 1 feeds MP; the fresh kind-0 slot makes useItem take one
				// unit from the bag.
				if (actors[0].hp < actors[0].maxHp * HP_THRESHOLD / 100 && actors[0].hp > 0 && quickSlots[0][1] > 0)
				{
					useItem(newSlot(0, quickSlots[0][0], 1), actors[0]);
					showMessage(new String[]{"使用" + items[quickSlots[0][0]].name}, 10);
				}
				if (actors[0].mp < actors[0].maxMp * MP_THRESHOLD / 100 && actors[0].hp > 0 && quickSlots[1][1] > 0)
				{
					useItem(newSlot(0, quickSlots[1][0], 1), actors[0]);
					showMessage(new String[]{"使用" + items[quickSlots[1][0]].name}, 10);
				}
			}
			if (!autoFollow)
			{
				// Centre of the current actor, with y moved by half a tile.
				cameraX = actors[currentActor].posX + actors[currentActor].width / 2;
				cameraY = actors[currentActor].posY - MapView.tileWidth / 2 + actors[currentActor].height / 2;
			}
			camera.centerOn(cameraX, cameraY);
			// Runs after centerOn so the shake offset goes on top of the centred view.
			updateCamera();
		}
	}

	/**
	 * Only kind-0 items affect the quick slots. For each row, the first QUICK_SLOT_ITEMS id the bag
	 * holds is chosen with its total count. A count of 0 marks the row empty.
	 */
	static void refreshStats(int kind, int index)
	{

		if (kind != KIND_ITEM) return;
		for (int i = 0; i < QUICK_SLOT_ITEMS.length; i++)
		{
			quickSlots[i][1] = 0;
			for (int j = 0; j < QUICK_SLOT_ITEMS[i].length; j++)
			{
				short count = countOf(kind, QUICK_SLOT_ITEMS[i][j]);
				if (count > 0)
				{
					quickSlots[i][0] = (short)QUICK_SLOT_ITEMS[i][j];
					quickSlots[i][1] = (short)count;
					break;
				}
			}
		}
	}

	public void updateActors()
	{
		if (actors == null) return;
		for (int i = 0; i < actors.length; i++)
		{
			actors[i].update();
		}
	}

	public void drawActors(Graphics g)
	{
		if (actors == null) return;
		for (int i = 0; i < actors.length; i++)
		{
			actors[i].render();
		}
	}

	/**
	 * Returns the first actor, by index, whose box contains the point. It skips the attacker,
	 * inactive and dead actors, and anyone not on side 0 or the attacker's side. Returns -1 with
	 * fewer than two actors or without player control.
	 */
	public int findHitActor(int attackerIdx, int aabbCenterX, int aabbCenterY)
	{
		if (actors.length <= 1 || !Config.playerControl)
		{
			return -1;
		}
		for (int i = 0; i < actors.length; i++)
		{
			if (i != attackerIdx && actors[i].active && !actors[i].dead && (actors[i].side == 0 || actors[i].side == actors[attackerIdx].side))
			{
				if (Painter.contains(aabbCenterX, aabbCenterY, actors[i].posX, actors[i].posY, actors[i].width, actors[i].height))
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Resets comboTimer, so the combo lives on while hits come within 30 resolveCollisions calls.
	 */
	public void bumpCombo()
	{
		killCombo++;
		killCombo = Math.min(killCombo, 9999);
		comboTimer = 0;
	}

	/**
	 * x is the right edge of the view. Each phase draws a different set of HUD_LAYOUT pieces
	 * around the number; phase 2 copies killCombo into comboShown, so a new count shows
	 * mid-animation. paintScene calls this only while killCombo is above 1.
	 */
	public void drawComboCounter(int z)
	{
		int x = camera.viewX + camera.screenWidth;
		int y = camera.viewY + 50;

		if (comboPhase == 0)
		{
			Painter.drawImageRegion(9, 9, x, y, HUD_LAYOUT[2], (byte)8, (byte)0, z);  //右侧动态ui
			Painter.drawImageRegion(9, 9, x + 33, y, HUD_LAYOUT[1], (byte)8, (byte)0, z);
			Painter.drawNumber(comboShown, 9, 14, x - 68, y - 3, 10, 1, (byte)8, z);
			Painter.drawNumber(comboShown, 9, 10, x - 70, y - 5, 10, 1, (byte)8, z);
		}
		else if (comboPhase == 1)
		{
			Painter.drawImageRegion(9, 9, x, y, HUD_LAYOUT[2], (byte)8, (byte)0, z);   //右侧动态ui
			Painter.drawImageRegion(9, 9, x + 5, y, HUD_LAYOUT[1], (byte)8, (byte)0, z);
			Painter.drawNumber(comboShown, 9, 15, x - 67, y - 2, 10, -3, (byte)8, z);
			Painter.drawImageRegion(9, 9, x - 55, y - 42, HUD_LAYOUT[5], (byte)0, (byte)0, z);
			Painter.drawImageRegion(9, 9, x - 65, y - 35, HUD_LAYOUT[7], (byte)0, (byte)0, z);
			Painter.drawImageRegion(9, 9, x - 40, y - 38, HUD_LAYOUT[6], (byte)0, (byte)0, z);
			Painter.drawImageRegion(9, 9, x - 25, y - 39, HUD_LAYOUT[8], (byte)0, (byte)0, z);
			Painter.drawImageRegion(9, 9, x - 17, y - 38, HUD_LAYOUT[9], (byte)0, (byte)0, z);
			Painter.drawImageRegion(9, 9, x - 53, y + 5, HUD_LAYOUT[11], (byte)0, (byte)0, z);
			Painter.drawImageRegion(9, 9, x - 60, y, HUD_LAYOUT[7], (byte)0, (byte)0, z);
			Painter.drawImageRegion(9, 9, x - 38, y + 4, HUD_LAYOUT[5], (byte)0, (byte)0, z);
			Painter.drawImageRegion(9, 9, x - 22, y + 3, HUD_LAYOUT[9], (byte)0, (byte)0, z);
		}
		else if (comboPhase == 2)
		{
			comboShown = killCombo;
			Painter.drawImageRegion(9, 9, x + 5, y, HUD_LAYOUT[2], (byte)8, (byte)0, z);   //右侧动态ui
			Painter.drawImageRegion(9, 9, x, y, HUD_LAYOUT[0], (byte)8, (byte)0, z);
			Painter.drawNumber(comboShown, 9, 14, x - 68, y - 3, 10, 1, (byte)8, z);
			Painter.drawNumber(comboShown, 9, 13, x - 70, y - 5, 10, 1, (byte)8, z);
			Painter.drawImageRegion(9, 9, x - 51, y - 47, HUD_LAYOUT[8], (byte)0, (byte)0, z);
			Painter.drawImageRegion(9, 9, x - 38, y - 50, HUD_LAYOUT[7], (byte)0, (byte)0, z);
			Painter.drawImageRegion(9, 9, x - 23, y - 48, HUD_LAYOUT[10], (byte)0, (byte)0, z);
			Painter.drawImageRegion(9, 9, x - 10, y - 44, HUD_LAYOUT[9], (byte)0, (byte)0, z);
			Painter.drawImageRegion(9, 9, x - 65, y + 9, HUD_LAYOUT[7], (byte)0, (byte)0, z);
			Painter.drawImageRegion(9, 9, x - 54, y + 13, HUD_LAYOUT[10], (byte)0, (byte)0, z);
			Painter.drawImageRegion(9, 9, x - 40, y + 15, HUD_LAYOUT[8], (byte)0, (byte)0, z);
			Painter.drawImageRegion(9, 9, x - 27, y + 14, HUD_LAYOUT[9], (byte)0, (byte)0, z);
			Painter.drawImageRegion(9, 9, x - 12, y + 11, HUD_LAYOUT[8], (byte)0, (byte)0, z);
			Painter.drawImageRegion(9, 9, x - 57, y - 28, HUD_LAYOUT[3], (byte)8, (byte)0, z);
			Painter.drawImageRegion(9, 9, x - 80, y + 1, HUD_LAYOUT[3], (byte)6, (byte)3, z);
		}
		else if (comboPhase >= 3)
		{
			if (comboPhase == 3)
			{
				Painter.drawImageRegion(9, 9, x - 52, y - 35, HUD_LAYOUT[4], (byte)8, (byte)0, z);   //右侧动态ui
				Painter.drawImageRegion(9, 9, x - 85, y + 15, HUD_LAYOUT[4], (byte)6, (byte)3, z);
			}
			Painter.drawImageRegion(9, 9, x + 5, y, HUD_LAYOUT[2], (byte)8, (byte)0, z);   //右侧动态ui
			Painter.drawImageRegion(9, 9, x, y, HUD_LAYOUT[0], (byte)8, (byte)0, z);
			Painter.drawNumber(comboShown, 9, 14, x - 68, y - 3, 10, 1, (byte)8, z);
			Painter.drawNumber(comboShown, 9, 10, x - 70, y - 5, 10, 1, (byte)8, z);
		}

		// comboPhase keeps growing while comboShown still equals killCombo. The cycle restarts only
		// after phase 5, and only once a new kill makes the frame differ.
		if (++comboPhase >= 5 && comboShown != killCombo)
		{
			comboPhase = 0;
		}
	}

	/**
	 * Checks every ordered pair once per call: sides 1 and 2 strike side 3, and side 3 strikes
	 * sides 1 and 2 only once cooldown is 0. Nothing happens while actors are frozen or a script
	 * flag is pending, apart from the cooldown count.
	 */
	public void resolveCollisions()
	{
		if (cooldown > 0)
		{
			cooldown--;
		}
		if (actorsFrozen || ScriptRunner.pendingFlag)
		{
			return;
		}
		for (int i = 0; i < actors.length; i++)
		{
			for (int j = 0; j < actors.length; j++)
			{
				if (j == i)
				{
					continue;
				}
				switch (actors[i].side)
				{
					case 1:
					case 2:
						if (actors[j].side == 3)
						{
							rangeHit(actors[i], actors[j]);
							resolveTouch(actors[i], actors[j]);
						}
						break;
					case 3:
						if (cooldown <= 0 && (actors[j].side == 1 || actors[j].side == 2))
						{
							rangeHit(actors[i], actors[j]);
							resolveTouch(actors[i], actors[j]);
						}
						break;
				}
			}
		}
		// Object breaking, pickups and shots are checked for actor 0 after the fighter pairs.
		spawnPickups(actors[0]);
		collectPickups(actors[0]);
		updateProjectiles();
		// Thirty calls without a bumpCombo end the combo and reset its animation.
		comboTimer++;
		if (comboTimer >= 30)
		{
			comboTimer = 0;
			killCombo = 0;
			comboPhase = 0;
			comboShown = 1;
		}
	}

	/**
	 * Pushes b 10 pixels away from a along the axis where their centres are farther apart. Crit
	 * percent is used only for a plain attack, when skillId is -1.
	 */
	private void rangeHit(Fighter a, Fighter b)
	{
		if (a.atkW == 0 || b.bodyW == 0 || !b.active || !a.active || !rangeHitCheck(a, b))
		{
			return;
		}

		int pushX = 0;
		int pushY = 0;

		if (Math.abs(a.posX + a.width / 2 - b.posX - b.width / 2) < Math.abs((a.posY - a.height / 2) - b.posY + b.height / 2))
		{
			pushY = a.posY - a.height / 2 < b.posY - b.height / 2 ? 10 : -10;
		}
		else
		{
			pushX = a.posX + a.width / 2 < b.posX + b.width / 2 ? 10 : -10;
		}

		b.takeHit(a.hitType, a.attackPower, a.skillId == -1 ? a.getCritPercent() : 0, pushX, pushY, 4,a);
		if (b.side == 3 && comboEnabled)
		{
			bumpCombo();
		}
	}

	/**
	 * Uses a's attack box, placed from its centre by atkX and atkY. For the listed charId values
	 * the target box is raised by oy pixels. Actor 0 with a setTier above 1 from frame 15 on gets
	 * extra boxes.
	 */
	private boolean rangeHitCheck(Fighter a, Fighter b)
	{
	
		int oy = 0;
		switch (b.charId)
		{
			case 9:
			case 36:
				oy = 16;
				break;
			case 17:
			case 39:
				oy = 23;
				break;
			case 19:
			case 40:
				oy = 17;
				break;
			case 22:
			case 42:
				oy = 25;
				break;
		}
		if (a == actors[0] && a.setTier > 1 && a.frameIndex >= 15)
		{
			boolean hit = false;
			if (a.setTier == 2)
			{
				// Tier 2 tests the normal box plus eight 32 by 32 boxes, four to the left and four
				// to the right, above and below.
				hit = Painter.hitTest(a.posX + a.width / 2 + a.atkX, a.posY - a.height / 2 + a.atkY, a.atkW, a.atkH, b.posX, b.posY - oy, b.width, b.height)
						|| Painter.hitTest(a.posX + a.width / 2 + a.atkX - 16, a.posY - a.height / 2 + a.atkY - 32, 32, 32, b.posX, b.posY - oy, b.width, b.height)
						|| Painter.hitTest(a.posX + a.width / 2 + a.atkX - 32, a.posY - a.height / 2 + a.atkY - 48, 32, 32, b.posX, b.posY - oy, b.width, b.height)
						|| Painter.hitTest(a.posX + a.width / 2 + a.atkX + 64, a.posY - a.height / 2 + a.atkY - 32, 32, 32, b.posX, b.posY - oy, b.width, b.height)
						|| Painter.hitTest(a.posX + a.width / 2 + a.atkX + 80, a.posY - a.height / 2 + a.atkY - 48, 32, 32, b.posX, b.posY - oy, b.width, b.height)
						|| Painter.hitTest(a.posX + a.width / 2 + a.atkX - 16, a.posY - a.height / 2 + a.atkY + 16, 32, 32, b.posX, b.posY - oy, b.width, b.height)
						|| Painter.hitTest(a.posX + a.width / 2 + a.atkX - 32, a.posY - a.height / 2 + a.atkY + 32, 32, 32, b.posX, b.posY - oy, b.width, b.height)
						|| Painter.hitTest(a.posX + a.width / 2 + a.atkX + 64, a.posY - a.height / 2 + a.atkY + 16, 32, 32, b.posX, b.posY - oy, b.width, b.height)
						|| Painter.hitTest(a.posX + a.width / 2 + a.atkX + 80, a.posY - a.height / 2 + a.atkY + 32, 32, 32, b.posX, b.posY - oy, b.width, b.height);
			}
			else if (a.setTier == 3)
			{
				// Tier 3 tests an enlarged main box plus four 48 by 32 boxes at the corners.
				hit = Painter.hitTest(a.posX + a.width / 2 + a.atkX - 16, a.posY - a.height / 2 + 16 + a.atkY, a.atkW + 32, a.atkH + 32, b.posX, b.posY - oy, b.width, b.height)
						|| Painter.hitTest(a.posX + a.width / 2 + a.atkX - 32, a.posY - a.height / 2 + a.atkY - 48, 48, 32, b.posX, b.posY - oy, b.width, b.height)
						|| Painter.hitTest(a.posX + a.width / 2 + a.atkX + 64, a.posY - a.height / 2 + a.atkY - 48, 48, 32, b.posX, b.posY - oy, b.width, b.height)
						|| Painter.hitTest(a.posX + a.width / 2 + a.atkX - 32, a.posY - a.height / 2 + a.atkY + 32, 48, 32, b.posX, b.posY - oy, b.width, b.height)
						|| Painter.hitTest(a.posX + a.width / 2 + a.atkX + 64, a.posY - a.height / 2 + a.atkY + 32, 48, 32, b.posX, b.posY - oy, b.width, b.height);
			}
			return hit;
		}
		else
		{
			return Painter.hitTest(a.posX + a.width / 2 + a.atkX, a.posY - a.height / 2 + a.atkY, a.atkW, a.atkH, b.posX, b.posY - oy, b.width, b.height);
		}
	}



	/**
	 * Player's attack box breaks unbroken objects of unit 19 or 20: each is marked state 1 and
	 * drops 5 gold at its centre.
	 */
	private void spawnPickups(Fighter player)
	{

		if (player.atkW == 0)
		{
			return;
		}

		for (int i = 0; i < camera.objects.length; i++)
		{
			short type = camera.objects[i][0];
			int unitIdx = camera.findUnitIndex(type);
			// Skips unless the unit is 19 or 20 and the object is still in state 0.
			if (unitIdx != 19 && unitIdx != 20 || camera.objectStates[i] != 0)
			{
				continue;
			}

			short w = camera.unitTable[unitIdx][5];
			short h = camera.unitTable[unitIdx][6];
			final int boxX = player.posX + player.width / 2 + player.atkX;
			final int boxY = player.posY - player.height / 2 + player.atkY;
			final int boxW = player.atkW;
			final int boxH = player.atkH;
			if (Painter.hitTest(boxX, boxY, boxW, boxH, camera.objects[i][1], camera.objects[i][2], w, h))
			{
				camera.objectStates[i] = 1;
				pickups.addElement(new short[]{ (short)(camera.objects[i][1] + w / 2), (short)(camera.objects[i][2] - h / 2), -5, 200, -4 });
				Achievement.boxesBroken++;
				Achievement.tryComplete(2, 14);
			}
		}
	}

	/**
	 * The first fighter hurts the second when its statusEffects[5] entry is nonzero, with entry 1
	 * as damage. The hit area is a 100 by 100 box set around the first fighter's centre.
	 * Config.flags[61] set to 1 chooses hit type 2 with a push of 20 up or down or 10 sideways;
	 * otherwise type 0 with no push.
	 */
	private void resolveTouch(Fighter monster, Fighter player)
	{

		if (monster.statusEffects[5][0] == 0 || player.bodyW == 0 || !player.active || !monster.active)
		{
			return;
		}

		final int boxX = monster.posX + monster.width / 2 - 50;
		final int boxY = monster.posY - monster.height / 2 + 50;
		if (Painter.hitTest(boxX, boxY, 100, 100, player.posX, player.posY, player.width, player.height))
		{
			int pushX = 0;
			int pushY = 0;
			if (Config.flags[61] == 1)
			{
				if (Math.abs(monster.posX + monster.width / 2 - player.posX - player.width / 2) < Math.abs((monster.posY - monster.height / 2) - player.posY + player.height / 2))
				{
					pushY = monster.posY - monster.height / 2 < player.posY - player.height / 2 ? 20 : -20;
				}
				else
				{
					pushX = monster.posX + monster.width / 2 < player.posX + player.width / 2 ? 10 : -10;
				}
				player.takeHit(2, monster.statusEffects[5][1], 0, pushX, pushY, 4,null);
			}
			else
			{
				player.takeHit(0, monster.statusEffects[5][1], 0, pushX, pushY, 4,null);
			}

			// In resolveCollisions the second argument is the side-3 fighter when the first is
			// side 1 or 2, so this counts toward the combo.
			if (player.side == 3 && comboEnabled)
			{
				bumpCombo();
			}
		}
	}

	/**
	 * Same object breaking as spawnPickups, but with a 100 by 100 box around the fighter, active
	 * while its statusEffects[5] entry is nonzero.
	 */
	private void collectPickups(Fighter player)
	{

		if (player.statusEffects[5][0] == 0)
		{
			return;
		}

		for (int i = 0; i < camera.objects.length; i++)
		{
			short type = camera.objects[i][0];
			int unitIdx = camera.findUnitIndex(type);
			if (unitIdx != 19 && unitIdx != 20 || camera.objectStates[i] != 0)
			{
				continue;
			}

			short w = camera.unitTable[unitIdx][5];
			short h = camera.unitTable[unitIdx][6];
			final int boxX = player.posX + player.width / 2 - 50;
			final int boxY = player.posY - player.height / 2 + 50;
			if (Painter.hitTest(boxX, boxY, 100, 100, camera.objects[i][1], camera.objects[i][2], w, h))
			{
				camera.objectStates[i] = 1;
				pickups.addElement(new short[]{ (short)(camera.objects[i][1] + w / 2), (short)(camera.objects[i][2] - h / 2), -5, 200, -4 });
				Achievement.boxesBroken++;
				Achievement.tryComplete(2, 14);
			}
		}
	}

	/**
	 * Runs backwards so removing a shot does not skip the next one. Each shot's hit box comes from
	 * its velocity. Shots of kind 1 or 2 hit side 3 and count combo; kind 3 hits sides 1 and 2
	 * after cooldown. Shot types 3, 4, 5 and 8 are removed on their first hit; other types stay
	 * and can hit again each frame.
	 */
	private void updateProjectiles()
	{

		for (int i = projectiles.size() - 1; i >= 0; i--)
		{
			short[] p = (short[])projectiles.elementAt(i);
			setDirection(p[3], p[4]);
			setSize(p[5], frameDir);
			int pushX = 0;
			int pushY = 0;
			// Push is 16 pixels along the larger velocity part; vx 3 and vy -5 give pushY -16.
			if (Math.abs(p[3]) < Math.abs(p[4]))
			{
				pushY = p[4] < 0 ? -16 : 16;
			}
			else
			{
				pushX = p[3] < 0 ? -16 : 16;
			}
			for (int j = 0; j < actors.length; j++)
			{
				if (!actors[j].active)
				{
					continue;
				}
				boolean hitActor = false;

				if (Painter.hitTest(actors[j].posX, actors[j].posY, actors[j].width, actors[j].height, p[1] - hitWidth / 2, p[2] + hitHeight / 2, hitWidth, hitHeight))
				{
					switch (p[0])
					{
						case 1:
						case 2:
							if (actors[j].side == 3)
							{
								hitActor = true;
								if (comboEnabled)
								{
									bumpCombo();
								}
							}
							break;
						case 3:
							if (cooldown <= 0 && (actors[j].side == 1 || actors[j].side == 2))
							{
								hitActor = true;
							}
							break;
					}
				}
				if (hitActor)
				{
					actors[j].takeHit(p[9], p[8], 0, pushX, pushY, PakLoader.shotData[p[5]][5], null);
					if (p[5] == 3)
					{
						ScheduleManager.scheduleOnce(p[1], p[2], 7, 0, 2000);
						projectiles.removeElementAt(i);
						// The break leaves only the actor loop, so a removed shot can still break
						// objects this frame.
						break;
					}
					else if (p[5] == 4)
					{
						ScheduleManager.scheduleOnce(p[1], p[2] - PakLoader.shotData[p[5]][6], 1012, 0, 2000);
						projectiles.removeElementAt(i);
						break;
					}
					else if (p[5] == 5)
					{
						ScheduleManager.scheduleOnce(p[1], p[2] - PakLoader.shotData[p[5]][6], 1011, 0, 2000);
						projectiles.removeElementAt(i);
						break;
					}
					else if (p[5] == 8)
					{
						projectiles.removeElementAt(i);
						break;
					}
				}
			}
			for (int ai = 0; ai < camera.objects.length; ai++)
			{
				short type = camera.objects[ai][0];
				int unitIdx = camera.findUnitIndex(type);
				if (unitIdx != 19 && unitIdx != 20 || camera.objectStates[ai] != 0)
				{
					continue;
				}

				short w = camera.unitTable[unitIdx][5];
				short h = camera.unitTable[unitIdx][6];
				final int boxX = p[1] - hitWidth / 2;
				final int boxY = p[2] + hitHeight / 2;
				if (Painter.hitTest(boxX, boxY, hitWidth, hitHeight, camera.objects[ai][1], camera.objects[ai][2], w, h))
				{
					camera.objectStates[ai] = 1;
					pickups.addElement(new short[]{ (short)(camera.objects[ai][1] + w / 2), (short)(camera.objects[ai][2] - h / 2), -5, 200, -4 });
					Achievement.boxesBroken++;
					Achievement.tryComplete(2, 14);
				}
			}
		}
	}

	/**
	 * Frame counter starts at 0; duration is the shot's life in frames.
	 */
	static void spawnProjectile(int kind, int x, int y, int vx, int vy, int size, int duration, int dmg, int sort, int attr)
	{
		projectiles.addElement(new short[] { (short)kind, (short)x, (short)y, (short)vx, (short)vy, (short)size, (short)duration, (short)0, (short)dmg, (short)sort, (short)attr });
	}

	/**
	 * Moves each shot by its velocity, loops its frame over the motion length for its direction
	 * and drops it when life reaches 0. The i-- keeps the next shot from being skipped.
	 */
	void advanceProjectiles()
	{
		for (int i = 0; i < projectiles.size(); i++)
		{
			short[] p = (short[])projectiles.elementAt(i);
			p[1] += p[3];
			p[2] += p[4];
			// Reset each time so only shot types 0, 4 and 6 use direction-based motion.
			facing = 0;
			frameDir = 0;
			if (p[5] == 0 || p[5] == 4 || p[5] == 6)
			{
				setDirection(p[3], p[4]);
			}
			int animLen = PakLoader.effectMotions[PakLoader.shotData[p[5]][0]][frameDir].length;
			p[7]++;
			if (p[7] >= animLen)
			{
				p[7] = 0;
			}
			p[6]--;
			if (p[6] <= 0)
			{
				projectiles.removeElementAt(i);
				i--;
			}
		}
	}

	/**
	 * Shot type 7 draws at a fixed depth of 2000; others at y + 1000, so shots lower on screen
	 * draw over higher ones. Each is lifted by column 6 of its shot row.
	 */
	void drawProjectiles()
	{
		for (int i = 0; i < projectiles.size(); i++)
		{
			short[] p = (short[])projectiles.elementAt(i);
			facing = 0;
			frameDir = 0;
			if (p[5] == 0 || p[5] == 4 || p[5] == 6)
			{
				setDirection(p[3], p[4]);
			}
			if (p[5] == 7)
			{
				drawSprite(p[1], p[2] - PakLoader.shotData[p[5]][6], 2000, PakLoader.shotData[p[5]][0], frameDir, facing, p[7]);
			}
			else
			{
				drawSprite(p[1], p[2] - PakLoader.shotData[p[5]][6], p[2] + 1000, PakLoader.shotData[p[5]][0], frameDir, facing, p[7]);
			}
		}
	}

	/**
	 * Every kind goes to dispatchEffect with the motion for the given direction.
	 */
	private void drawSprite(int x, int y, int z, int kind, int dir, int horizontal, int frame)
	{
		switch (kind)
		{
			default:
				ScheduleManager.dispatchEffect(3, kind, frame, horizontal, x, y, z, PakLoader.effectClips[kind], PakLoader.effectFrames[kind], PakLoader.effectMotions[kind][dir]);
				break;
		}
	}

	/**
	 * Left and up gives facing 0 and frameDir 1; right and down gives 3 and 1; straight down gives
	 * 2 and 2. No motion gives 0 and 0.
	 */
	void setDirection(int vx, int vy)
	{
		if (vx < 0)
		{
			if (vy < 0)
			{
				facing = 0;
				frameDir = 1;
			}
			else if (vy == 0)
			{
				facing = 0;
				frameDir = 0;
			}
			else
			{
				facing = 2;
				frameDir = 1;
			}
		}
		else if (vx == 0)
		{
			if (vy < 0)
			{
				facing = 0;
				frameDir = 2;
			}
			else if (vy == 0)
			{
				facing = 0;
				frameDir = 0;
			}
			else
			{
				facing = 2;
				frameDir = 2;
			}
		}
		else
		{
			if (vy < 0)
			{
				facing = 1;
				frameDir = 1;
			}
			else if (vy == 0)
			{
				facing = 1;
				frameDir = 0;
			}
			else
			{
				facing = 3;
				frameDir = 1;
			}
		}
	}

	/**
	 * Level motion uses columns 1 and 2 of the shot row, diagonal uses 3 and 4, and vertical swaps
	 * 1 and 2. Any other direction keeps the previous size.
	 */
	void setSize(int effectID, int direction)
	{
		switch (direction)
		{
			case 0:
				hitWidth = PakLoader.shotData[effectID][1];
				hitHeight = PakLoader.shotData[effectID][2];
				break;
			case 1:
				hitWidth = PakLoader.shotData[effectID][3];
				hitHeight = PakLoader.shotData[effectID][4];
				break;
			case 2:
				hitWidth = PakLoader.shotData[effectID][2];
				hitHeight = PakLoader.shotData[effectID][1];
				break;
		}
	}

	/**
	 * options is not read; it only asks the current actor to stop.
	 */
	public void actorAttack(int options)
	{
		if (actors == null || actors[currentActor] == null) return;
		actors[currentActor].requestStop();
	}

	/**
	 * Every key first goes to the current actor. The two codes handled here run only while active:
	 * -7 opens state 59 when Config.flags[44] is 1 and not in demo mode, and -6 pauses with the
	 * pause animation reset.
	 */
	public void handleKey(int keys)
	{
		if (!Config.playerControl)
		{
			return;
		}
		MainCanvas.setKeyFlag(keys);
		actors[currentActor].handleKey(keys);
		if (!active)
		{
			return;
		}

		switch (keys)
		{
			case -7:
				if (!MainCanvas.demoMode)
				{
					if (Config.flags[44] == 1)
					{
						MainCanvas.setState((byte)59);
					}
					else
					{
						MainCanvas.startText(new String[]{"商城尚未开启"});
					}
				}
				break;
			case -6:
				MainCanvas.setState(STATE_PAUSE);
				GameScreen.animStep = 0;
				GameScreen.animReverse = true;
				break;
		}
	}

	/**
	 * Places the current actor at the stored target, needing x, y and z all set, and copies
	 * targetCollides into its active flag.
	 */
	public void syncPlayerPos()
	{
		if (actors == null || targetX == -1 || targetY == -1 || targetZ == -1)
		{
			return;
		}
		actors[currentActor].posX = targetX;
		actors[currentActor].posY = targetY;

		// All direction fields are given the target z together.
		actors[currentActor].facing = actors[currentActor].direction = actors[currentActor].nextDirection = actors[currentActor].baseDirection = targetZ;

		actors[currentActor].active = targetCollides;
	}

	public static void setTarget(int x, int y, int z, boolean active)
	{
		targetX = (short)x;
		targetY = (short)y;
		targetZ = (short)z;
		GameView.targetCollides = active;
	}

	/**
	 * Null data leaves actors null after printing a message. Each fighter is built with its index
	 * before loading its row.
	 */
	public static void loadActors(short[][] data)//人物加载
	{
		actors = null;
		if (data == null)
		{
			System.out.println("Load npc Data Fail");
			return;
		}
		actors = new Fighter[data.length];
		int i = 0;
		while (i < actors.length)
		{
			//分配内存
			actors[i] = new Fighter(GameView.instance, i);
			actors[i].load(data[i]);
			i++;
		}
		return;
	}

	/**
	 * Collects unique figure and head names, both starting with "14". charId 35 to 41 use a head
	 * number from the table: 37 gives figure "37" but head "10". Images load first, then each
	 * actor's ranges.
	 */
	public static void loadActorImages()//加载头像在这里
	{

		Vector heads = new Vector();
		heads.addElement("14");
		Vector figures = new Vector();
		figures.addElement("14");
		for (int i = 0; i < actors.length; i++)
		{
			String hs = actors[i].charId + "";
			if (!figures.contains(hs))
			{
				figures.addElement(hs);
			}
			if (actors[i].charId >= 35 && actors[i].charId <= 41)
			{
				byte[] dict =
				{
					8,
					9,
					10,
					11,
					17,
					19,
					21
				};
				hs = dict[actors[i].charId - 35] + "";
			}
			if (!heads.contains(hs))
			{
				heads.addElement(hs);
			}
		}
		String[] names = new String[heads.size()];
		String[] names2 = new String[figures.size()];
		heads.copyInto(names);
		figures.copyInto(names2);


		heads = null;
		figures = null;
		Painter.loadListedImages(10, names);
		PakLoader.loadSpritePak(names2);


		for (int i = 0; i < actors.length; i++)
		{
		
			actors[i].loadRanges();
		}
	}

	static void loadIcons()
	{
		Painter.loadImageSet(12);
		Painter.loadImageSet(13);
		Painter.loadImageSet(14);
		Painter.loadImageSet(15);
		Painter.loadImageSet(16);
		PakLoader.loadRoleData();
	}

	/**
	 * Gathers unique values of column 1 of fighterData for team roles, the first entry of each
	 * role row and stage roles. It then loads them into image set 4 and the fighter pack.
	 */
	static void loadFighterImages(short[] teamRoles, byte[][] roleRows, short[] stageRoles)
	{
		Vector ts;
		String[] list;
		ts = new Vector();
		if (teamRoles != null)
		{
			for (int i = 0; i < teamRoles.length; i++)
			{
				String v = PakLoader.fighterData[teamRoles[i]][1] + "";
				if (!ts.contains(v))
				{
					ts.addElement(v);
				}
			}
		}
		if (roleRows != null)
		{
			for (int i = 0; i < roleRows.length; i++)
			{
				String v = PakLoader.fighterData[roleRows[i][0]][1] + "";
				if (!ts.contains(v))
				{
					ts.addElement(v);
				}
			}
		}
		if (stageRoles != null)
		{
			for (int i = 0; i < stageRoles.length; i++)
			{
				String v = PakLoader.fighterData[stageRoles[i]][1] + "";
				if (!ts.contains(v))
				{
					ts.addElement(v);
				}
			}
		}
		list = new String[ts.size()];
		ts.copyInto(list);
		ts = null;
		Painter.loadListedImages(4, list);
		PakLoader.loadFighterPak(list);
	}

	/**
	 * Saves actor 0's state when actors exist, switches to state 14 and marks the script for
	 * startLevel to load. Clearing pendingFlag lets resolveCollisions run again.
	 */
	public static void queueScript(int scriptIdx)//进入剧本
	{
		if (actors != null)
		{
			SaveStore.storeState(actors[0]);
		}
	
		MainCanvas.setState((byte)14);
		scriptQueued = true;
		scriptId = (byte)scriptIdx;
		ScriptRunner.pendingFlag = false;
	}

	public static void reloadScene()
	{
		queueScript(scriptId);
	}

	/**
	 * Counts down and fills the screen on odd counts. A duration of 3 gives 6 frames and flashes
	 * at 5, 3 and 1, so three flashes.
	 */
	static void drawScreenFlash()
	{
		if (screenFlashFrames == 0)
		{
			return;
		}
		if (screenFlashFrames > 0)
		{
			screenFlashFrames--;
		}
		if (screenFlashFrames % 2 != 0)
		{
			Painter.drawRect(camera.viewX, camera.viewY, camera.screenWidth, camera.screenHeight, true, (byte)0, screenFlashColor, 5000);
		}
	}

	/**
	 * colorIdx must be 0 to 5. Duration is doubled into a byte, so it must stay below 64.
	 */
	static void startScreenFlash(int duration, int colorIdx)
	{
		int[] colors =
		{
			0xFFFFFF,
			0xFF0000,
			0x0000FF,
			0xFFFF00,
			0x00FF00,
			0x000000
		};
		screenFlashFrames = (byte)(duration * 2);
		screenFlashColor = colors[colorIdx];
	}

	/**
	 * While shockFrames is not 0, moves the view 2 pixels up or down on alternate ticks, clamped
	 * to the map height widened by SWAY_AMP. A negative count shakes until reset.
	 */
	static void updateCamera()
	{
		if (shockFrames == 0)
		{
			return;
		}
		if (shockFrames > 0)
		{
			shockFrames--;
		}
		camera.viewY += swayOffset();
		camera.viewY = (short)Math.max(camera.viewY, -SWAY_AMP);
		camera.viewY = (short)Math.min(camera.viewY, camera.mapSize[1] * camera.tileHeight - camera.screenHeight + SWAY_AMP);
	}

	public static int swayOffset()
	{
		return MainCanvas.globalTick % 2 == 0 ? SWAY_AMP : -SWAY_AMP;
	}

	/**
	 * Draws the battle HUD only in canvas state 7 with control or spectating, from the second
	 * state tick.
	 */
	void drawPlayHud(Graphics g, int vx, int vy)
	{
		camera.setView(vx, vy);
		if (MainCanvas.currentState == 7 && (Config.playerControl || spectating) && MainCanvas.stateTicks >= 2)
		{
			GameScreen.drawBattleHud();
			GameScreen.drawSelector();

			if (!active)
			{
				return;
			}
			Painter.drawImageCell(11, 0, vx, vy + camera.screenHeight, 1, 2, 0, 0, (byte)2, (byte)0, 20000);
			if (!MainCanvas.demoMode)
			{
				Painter.drawImageCell(11, 0, vx + camera.screenWidth, vy + camera.screenHeight, 1, 2, 0, 1, (byte)8, (byte)0, 20000);
			}
		}
	}

	/**
	 * Drops actors and level data and frees image sets 2 and 10 and sprite data; set 10 is where
	 * loadActorImages puts heads.
	 */
	void resetLevel()
	{
		actors = null;
		levelData = null;
		camera.unload();
		Config.release();
		ScheduleManager.activeSchedules.removeAllElements();
		Painter.releaseImageSet(2);
		Painter.releaseImageSet(10);
		PakLoader.releaseSpriteData();
	}

	/**
	 * A pending save slot is loaded before the script so the script runs on restored data. Saved
	 * state goes only to actor 0, and syncPlayerPos runs after it so a set target wins over the
	 * saved spot. The map loads before actor images, and the camera centres only after Config
	 * reports ready.
	 */
	public void startLevel()
	{
		if (pendingScript >= 0)
		{
			ScheduleManager.activeSchedules.removeAllElements();
			actorsFrozen = false;
			cooldown = 80;
			Fighter.targetIndex = -1;
			SaveStore.loadSlot(pendingScript, true);
			pendingScript = -1;
		}
		loadStage = 0;
		camera.tickPhase = 0;
		camera.bannerVisible = false;
		exitRequested = false;
		camera.scrollTo(0, 0);

		phase = 0;
		autoFollow = false;
		MainCanvas.globalTick = 0;
		currentActor = 0;
		busy = false;
		for (int i = 0; i < flags.length; i++)
		{
			flags[i] = true;
		}

		if (scriptQueued)
		{
			MainCanvas.showHint("脚本" +scriptId, false);
			try
			{
				Config.loadScript(scriptId);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			MainCanvas.showHint("脚本" +scriptId, true);
			scriptQueued = false;
		}
		if (!MainCanvas.skipSavedState)
		{

			for (int i = 0; i < 1; i++)  
			{			
				SaveStore.applyState(actors[i]);
			}
		}
		else
		{
			MainCanvas.skipSavedState = false;
		}
		loadStage = 1;

		syncPlayerPos();

		camera.load();
		loadStage = 2;
		GameScreen.bossIndex = -1;

		banner = null;
		killCombo = 0;
		comboPhase = 0;
		comboShown = 1;
		scriptQueued = false;

		loadActorImages();
		loadStage = 3;
		Config.prepare();
		// This busy-waits until Config reports that it is ready. No sleep is done.
		while (!Config.isReady())
		{
			//...等待地图脚本加载		
		}
		
		loadStage = 4;
		camera.centerOn(actors[currentActor].posX + 8, actors[currentActor].posY - 8);
		
		actors[0].randomizeEffects();
		System.out.println("关卡载入完成！");

	}

	/**
	 * Fills a full 0 to 360 arc one pixel larger than w by h, centred on x, y.
	 */
	static void drawPanel(int x, int y, int w, int h, int color, int z)
	{
		Painter.drawArc(x - w / 2 - 1, y - h / 2 - 1, w + 2, h + 2, 0, 360, true, (byte)0, color, z);
	}

	/**
	 * Fills the whole view plus 20 pixels above and below.
	 */
	static void drawHeader(int color, int z)
	{
		Painter.drawRect(camera.viewX, camera.viewY - 20, camera.screenWidth, camera.screenHeight + 40, true, (byte)0, color, z);
	}

	/**
	 * On a read error it prints a message and leaves a partly filled array.
	 */
	static void loadEquips(DataInputStream in)
	{
		try
		{
			int count = in.readShort();
			equipments = null;
			equipments = new Sprite[count];
			for (int i = 0; i < equipments.length; i++)
			{
				equipments[i] = new Sprite();
				// Each name is read as a short length, then that many UTF-8 bytes.
				byte[] buf = new byte[in.readShort()];
				in.readFully(buf);
				equipments[i].name = new String(buf, "UTF-8");
				equipments[i].direction = in.readByte();
				equipments[i].level = in.readByte();
				equipments[i].attack = in.readShort();
				equipments[i].defense = in.readShort();
				equipments[i].width = in.readShort();
				equipments[i].height = in.readShort();
				equipments[i].frame = in.readShort();
				buf = new byte[in.readShort()];
				in.readFully(buf);
				String statText = new String(buf, "UTF-8");
				// Stat text is "null" or a comma list of id, value pairs. "3,10%,4,25" gives
				// {3,10,0} and {4,0,25}: a trailing % puts the number in column 1, otherwise
				// column 2. An odd token count drops the last token.
				if (!statText.equals("null"))
				{
					String[] tokens = Config.split(statText, ",");
					equipments[i].frameData = new short[tokens.length / 2][3];
					for (int j = 0; j < equipments[i].frameData.length; j++)
					{
						equipments[i].frameData[j][0] = (short) Config.parseInt(tokens[j * 2]);
						String valStr = tokens[j * 2 + 1];
						if (valStr.charAt(valStr.length() - 1) == '%')
						{
							String pctStr = valStr.substring(0, valStr.length() - 1);
							equipments[i].frameData[j][1] = (short) Config.parseInt(pctStr);
							equipments[i].frameData[j][2] = 0;
						}
						else
						{
							equipments[i].frameData[j][1] = 0;
							equipments[i].frameData[j][2] = (short) Config.parseInt(valStr);
						}
					}
				}
				else
				{
					equipments[i].frameData = null;
				}
				equipments[i].price = in.readShort();
				equipments[i].iconId = in.readByte();
				equipments[i].kind = in.readByte();
			}
			return;
		}
		catch (Exception e)
		{
			System.out.println("equipment data error!");
		}
	}

	/**
	 * Reads a count, then per item: name, duration, frameCount, cost, damage, range, priority,
	 * level, price and icon.
	 */
	static void loadItems(DataInputStream in)
	{
		try
		{
			int count = in.readShort();
			items = null;
			items = new StatusEffect[count];
			for (int i = 0; i < items.length; i++)
			{
				items[i] = new StatusEffect();
				byte[] buf = new byte[in.readShort()];
				in.readFully(buf);
				items[i].name = new String(buf, "UTF-8");
				items[i].duration = in.readByte();
				items[i].frameCount = in.readByte();
				items[i].cost = in.readByte();
				items[i].damage = in.readShort();
				items[i].range = in.readShort();
				items[i].priority = in.readByte();
				items[i].level = in.readByte();
				items[i].price = in.readShort();
				items[i].iconId = in.readByte();
			}
			return;
		}
		catch (Exception e)
		{
			System.out.println("item data error!");
		}
	}

	/**
	 * Reads a count, then per entry: name, price and icon; loadCrudes reads the same layout.
	 */
	static void loadOthers(DataInputStream in)
	{
		try
		{
			int count = in.readShort();
			otherItems = null;
			otherItems = new IconDef[count];
			for (int i = 0; i < otherItems.length; i++)
			{
				otherItems[i] = new IconDef();
				byte[] buf = new byte[in.readShort()];
				in.readFully(buf);
				otherItems[i].name = new String(buf, "UTF-8");
				otherItems[i].price = in.readShort();
				otherItems[i].iconId = in.readByte();
			}
			return;
		}
		catch (Exception e)
		{
			System.out.println("other data error!");
		}
	}

	static void loadCrudes(DataInputStream in)
	{
		try
		{
			int count = in.readShort();
			crudeItems = null;
			crudeItems = new IconDef[count];
			for (int i = 0; i < crudeItems.length; i++)
			{
				crudeItems[i] = new IconDef();
				byte[] buf = new byte[in.readShort()];
				in.readFully(buf);
				crudeItems[i].name = new String(buf, "UTF-8");
				crudeItems[i].price = in.readShort();
				crudeItems[i].iconId = in.readByte();
			}
			return;
		}
		catch (Exception e)
		{
			System.out.println("crude data error!");
		}
	}

	/**
	 * Seven columns per shot: effect index, level width and height, diagonal width and height, a
	 * value passed to takeHit, and a draw lift.
	 */
	static void loadShots(DataInputStream in)
	{
		try
		{
			int count = in.readShort();
			PakLoader.shotData = new short[count][7];
			for (int i = 0; i < count; i++)
			{
				PakLoader.shotData[i][0] = (short)in.readByte();
				PakLoader.shotData[i][1] = in.readShort();
				PakLoader.shotData[i][2] = in.readShort();
				PakLoader.shotData[i][3] = in.readShort();
				PakLoader.shotData[i][4] = in.readShort();
				PakLoader.shotData[i][5] = (short)in.readByte();
				PakLoader.shotData[i][6] = (short)in.readByte();
			}
			return;
		}
		catch (Exception e)
		{
			System.out.println("shot data error!");
		}
	}

	static void loadThumbnails(DataInputStream in)
	{
		try
		{
			int count = in.readShort();
			PakLoader.thumbnails = null;
			PakLoader.thumbnails = new byte[count][5];
			PakLoader.labels = new String[count];
			for (int i = 0; i < PakLoader.thumbnails.length; i++)
			{
				PakLoader.thumbnails[i][0] = (byte)in.readByte();
				byte[] buf = new byte[in.readShort()];
				in.readFully(buf);
				PakLoader.labels[i] = new String(buf, "UTF-8");
				PakLoader.thumbnails[i][1] = (byte)in.readByte();
				PakLoader.thumbnails[i][2] = (byte)in.readByte();
				PakLoader.thumbnails[i][3] = (byte)in.readByte();
				PakLoader.thumbnails[i][4] = (byte)in.readByte();
			}
			// The board is built only after both tables are filled.
			GameScreen.initBoard();
			return;
		}
		catch (Exception e)
		{
			System.out.println("thumbnailData  error!");
		}
	}

	/**
	 * Per group, a short that is read and dropped, then units. The first value of each unit is
	 * kept as read; the rest go through Template.lookupInt. A missing file prints a message, and
	 * read errors are ignored.
	 */
	public void loadEffectGroups()
	{
		DataInputStream in = Painter.openStream("/data/eftGroup.dat");
		try
		{
			if (in == null)
			{
				System.out.println("loadScript : 'eftGroup.dat' not found !!!");
				return;
			}
			int groupCount = in.readShort();
			PakLoader.actionScripts = new short[groupCount][][];
			for (int i = 0; i < groupCount; i++)
			{
				in.readShort();
				int unitCount = in.readShort();
				PakLoader.actionScripts[i] = new short[unitCount][];
				for (int j = 0; j < unitCount; j++)
				{
					int unitLength = in.readShort();
					PakLoader.actionScripts[i][j] = new short[unitLength];
					PakLoader.actionScripts[i][j][0] = in.readShort();
					for (int k = 1; k < unitLength; k++)
					{
						PakLoader.actionScripts[i][j][k] = (short)Template.lookupInt(in.readShort());
					}
				}
			}
			in.close();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Reads skills, then names, 4-byte values and short tables into Template. loadFields runs on
	 * each skill only after every section is read.
	 */
	static void loadSkills()
	{
		DataInputStream in = Painter.openStream("/data/skill.dat");
		try
		{
			if (in == null)
			{
				return;
			}
			int skillCount = in.readShort();
			skills = new Template[skillCount];
			for (int i = 0; i < skillCount; i++)
			{
				skills[i] = new Template();
				int effectCount = in.readShort();
				skills[i].rawFields = new short[effectCount];
				for (int j = 0; j < effectCount; j++)
				{
					skills[i].rawFields[j] = in.readShort();
				}
				int conditionCount = in.readShort();
				skills[i].effects = new short[conditionCount][];
				for (int j = 0; j < conditionCount; j++)
				{
					int conditionLength = in.readShort();
					skills[i].effects[j] = new short[conditionLength];
					skills[i].effects[j][0] = in.readShort();
					for (int k = 1; k < conditionLength; k++)
					{
						skills[i].effects[j][k] = (short)Template.lookupInt(in.readShort());
					}
				}
			}
			int nameCount = in.readShort();
			Template.names = new String[nameCount];
			for (int i = 0; i < nameCount; i++)
			{
				byte[] nameBytes = new byte[in.readShort()];
				in.readFully(nameBytes);
				Template.names[i] = new String(nameBytes, "UTF-8");
			}
			int dataCount = in.readShort();
			Template.intValues = new int[dataCount];
			for (int i = 0; i < dataCount; i++)
			{
				Template.intValues[i] = in.readInt();
			}
			int tableCount = in.readShort();
			Template.shortTable = new short[tableCount][];
			for (int i = 0; i < tableCount; i++)
			{
				int tableLength = in.readShort();
				Template.shortTable[i] = new short[tableLength];
				for (int j = 0; j < tableLength; j++)
				{
					Template.shortTable[i][j] = in.readShort();
				}
			}
			for (int i = 0; i < skills.length; i++)
			{
				skills[i].loadFields();
			}
			in.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Each role gets four comma lists of bytes.
	 */
	static void loadRoleEquipTypes(DataInputStream in)
	{
		try
		{
			int count = in.readShort();
			PakLoader.bodyMotions = new byte[count][][];
			String[] tokens = null;
			byte[] buf = null;
			String roleTmp = null;
			for (int i = 0; i < PakLoader.bodyMotions.length; i++)
			{
				PakLoader.bodyMotions[i] = new byte[4][];
				for (int j = 0; j < PakLoader.bodyMotions[i].length; j++)
				{
					buf = new byte[in.readShort()];
					in.readFully(buf);
					roleTmp = new String(buf, "UTF-8");
					tokens = Config.split(roleTmp, ",");
					PakLoader.bodyMotions[i][j] = new byte[tokens.length];
					for (int k = 0; k < tokens.length; k++)
					{
						PakLoader.bodyMotions[i][j][k] = (byte)Config.parseInt(tokens[k]);
					}
				}
			}
			return;
		}
		catch (Exception e)
		{
			System.out.println("roleEquipType data error!");
		}
	}

	/**
	 * Per fighter: a byte, a comma list or "null", four bytes, then bonus pairs. A trailing % is
	 * cut off, so "10%" and "10" load the same value.
	 */
	static void loadFighters(DataInputStream in)
	{
		try
		{
			int count = in.readShort();
			PakLoader.fighterLists = new byte[count][];
			PakLoader.fighterData = new byte[count][5];
			PakLoader.fighterBonuses = new short[count][][];
			for (int i = 0; i < count; i++)
			{
				PakLoader.fighterData[i][0] = in.readByte();
				byte[] buf = new byte[in.readShort()];
				in.readFully(buf);
				String tmp = new String(buf, "UTF-8");
				if (!tmp.equals("null"))
				{
					String[] temps = Config.split(tmp, ",");
					PakLoader.fighterLists[i] = new byte[temps.length];
					for (int j = 0; j < temps.length; j++)
					{
						PakLoader.fighterLists[i][j] = (byte)Config.parseInt(temps[j]);
					}
				}
				else
				{
					PakLoader.fighterLists[i] = null;
				}
				PakLoader.fighterData[i][1] = in.readByte();
				PakLoader.fighterData[i][2] = in.readByte();
				PakLoader.fighterData[i][3] = in.readByte();
				PakLoader.fighterData[i][4] = in.readByte();
				buf = new byte[in.readShort()];
				in.readFully(buf);
				tmp = new String(buf, "UTF-8");
				if (!tmp.equals("null"))
				{
					String[] temps = Config.split(tmp, ",");
					PakLoader.fighterBonuses[i] = new short[temps.length / 2][2];
					for (int j = 0; j < PakLoader.fighterBonuses[i].length; j++)
					{
						PakLoader.fighterBonuses[i][j][0] = (short) Config.parseInt(temps[j * 2]);
						String temp = temps[j * 2 + 1];
						if (temp.charAt(temp.length() - 1) == '%')
						{
							String num = temp.substring(0, temp.length() - 1);
							PakLoader.fighterBonuses[i][j][1] = (short) Config.parseInt(num);
						}
						else
						{
							PakLoader.fighterBonuses[i][j][1] = (short) Config.parseInt(temp);
						}
					}
				}
				else
				{
					PakLoader.fighterBonuses[i] = null;
				}
			}
			return;
		}
		catch (Exception e)
		{
			System.out.println("fighter data error!");
		}
	}

	/**
	 * Fourteen values per row; columns 0 and 12 are 4-byte ints, the rest 2-byte shorts.
	 */
	static void loadFormulas(DataInputStream in)
	{
		try
		{
			int count = in.readShort();
			PakLoader.formulas = new int[count][];
			int groupCount = 14;
			for (int i = 0; i < PakLoader.formulas.length; i++)
			{
				PakLoader.formulas[i] = new int[groupCount];
				for (int j = 0; j < PakLoader.formulas[i].length; j++)
				{
					if (j == 0 || j == 12)
					{
						PakLoader.formulas[i][j] = in.readInt();
					}
					else
					{
						PakLoader.formulas[i][j] = in.readShort();
					}
				}
			}
			return;
		}
		catch (Exception e)
		{
			System.out.println("formula data error!");
		}
	}

	/**
	 * Every 10 levels the per-level step rises by 5 from 35. Level 25: times 2, step 45, earlier
	 * blocks 350 + 400 = 750, result 750 + 5 * 45 + 85 = 1060. Level 5 gives 5 * 35 + 85 = 260.
	 */
	public static int totalExp(int level)
	{

		int a = 10;//每级等级差

		int b = 35;//a = 10，b = 35，c = 5 是这三个参数的一组经验比较合适的数值
		int c = 5;
		byte times = (byte)(level / a);//调整次数
		short add = (short)(times * c + b);//调整值
		int minus = 0;//等级差调整
		int more = 85;//调整值
		for (int i = 1; i < times + 1; i++)
		{
			minus += a * ((i - 1) * c + b);
		}
		return minus + (level - times * a) * add + more;//最终结算公式
	}

	/**
	 * Two and a half times totalExp with integer division; level 5 gives 650.
	 */
	public static int monsterExp(int level)
	{
		return totalExp(level) * 25 / 10;
	}

	/**
	 * Difference of cubes of level - 1 and level - 2, times a rate that grows with level. Level 3:
	 * (8 - 1) * 10 = 70. Levels 2 and below give 20.
	 */
	public static int levelExp(int level)
	{
		int expRate = 10;
		if (level >= 7 && level < 20)
		{
			expRate = 11;
		}
		else if (level >= 20 && level < 28)
		{
			expRate = 12;
		}
		else if (level >= 28 && level < 36)
		{
			expRate = 13;
		}
		else if (level >= 36 && level < 44)
		{
			expRate = 14;
		}
		else if (level >= 44)
		{
			expRate = 15;
		}
		if (level <= 2)
		{
			return 20;
		}
		return ((level - 1) * (level - 1) * (level - 1) - (level - 2) * (level - 2) * (level - 2)) * expRate;
	}

	/**
	 * Level 4 gives 25 / 2 = 12 after integer division.
	 */
	public static int singleMonsterExp(int level)
	{
		return (level + 1) * (level + 1) / 2;
	}

	/**
	 * Maps the image set of c to an amount: 3 gives 5, 4 gives 10, 5 gives 50, 6 gives 100, and
	 * anything else 2.
	 */
	private static int rewardFor(int c)
	{

		switch (Painter.imageSetOf(c))
		{
			case 3:
				return 5;
			case 4:
				return 10;
			case 5:
				return 50;
			case 6:
				return 100;
			case 7:
			case 8:
			case 9:
			case 10:				
			default:
				return 2;
		}
	}

	/**
	 * Rounds the size to the nearest multiple of x, half up, and keeps the sign: -37 with x 10
	 * gives -40. x must not be 0.
	 */
	private static int roundTo(int v, int x)
	{
		int n = Math.abs(v);
		int q = n / x;
		int r = n % x;
		int res = q + (r >= x / 2 ? 1 : 0);
		return res * x * (v > 0 ? 1 : -1);
	}

	public static void dumpExpTables()
	{
		for (int i = 1; i < 71; i++)
		{
			System.out.println("经验值[" + i + "]:" + levelExp(i));
			System.out.println("战斗场次100倍[" + i + "]:" + totalExp(i));
			System.out.println("杀怪数量100倍[" + i + "]:" + monsterExp(i));
			System.out.println("单个怪经验[" + i + "]:" + singleMonsterExp(i));
		}
	}

	/**
	 * Draws one frame per call at the offsets stored in the frame, negated. After the last frame
	 * it wraps and takes one off spinCount unless that is -1.
	 */
	public static void drawSpinner(int actionIdx, int x, int y, int z)
	{
		byte[][] action = PakLoader.effectMotions[actionIdx][0];
		if (spinCount == 0) return;
		int shiftX = Painter.readValue(action[spinIndex], 3) * -1;
		int shiftY = Painter.readValue(action[spinIndex], 5) * -1;
		int frameIdx = Painter.readValue(action[spinIndex], 0);
		Painter.drawFrame(3, actionIdx, PakLoader.effectFrames[actionIdx], PakLoader.effectClips[actionIdx], x + shiftX, y + shiftY, frameIdx, 0, (byte)2, z);
		if (++spinIndex >= action.length)
		{
			spinIndex = 0;
			if (spinCount != -1)
			{
				spinCount--;
			}
		}
	}

	/**
	 * Counts life down only while the state is 0. Under 15 frames of life such loot blinks on odd
	 * ticks, and it is removed at 0 on a drawn frame. Negative keys draw the gold icon.
	 */
	public static void updatePickups()
	{

		for (int i = pickups.size() - 1; i >= 0; i--)
		{
			short[] p = (short[])pickups.elementAt(i);
			short x = p[0];
			short y = p[1];
			byte kind = kindOf(p[2]);
			int index = indexOf(p[2]);
			if (p[4] == 0)
			{
				p[3]--;
			}
			if (p[3] >= 15 || p[4] != 0 || MainCanvas.globalTick % 2 != 0)
			{
				if (p[4] < 0)
				{
					p[4]++;
				}
				if (p[2] < 0)
				{
					GameScreen.drawGridItem(x - 7, y - 14, 53, 1000 + y);
				}
				else if (kind == KIND_ITEM)
				{
					GameScreen.drawGridItem(x - 7, y - 14, items[index].iconId, 1000 + y);
				}
				else if (kind == KIND_EQUIP)
				{
					GameScreen.drawGridItem(x - 7, y - 14, equipments[index].iconId, 1000 + y);
				}
				if (p[3] <= 0)
				{
					pickups.removeElementAt(i);
				}
			}
		}
	}

	/**
	 * Each tick moves loot one fifth of the way to the point near actor 0, so an offset of 50
	 * becomes 40, then 32. It is collected after 10 moves or within 5 pixels, and removed even if
	 * tryAdd finds no room.
	 */
	public static void attractPickups()
	{
		int lootDist = 80;
		for (int i = pickups.size() - 1; i >= 0; i--)
		{
			short[] p = (short[])pickups.elementAt(i);
			int targetX = actors[0].posX + 8;
			int targetY = actors[0].posY - 8;
			byte kind = kindOf(p[2]);
			int index = indexOf(p[2]);
			int distSq = (targetX - p[0]) * (targetX - p[0]) + (targetY - p[1]) * (targetY - p[1]);
			if (p[4] >= 0)
			{
				p[0] = (short)(targetX + (p[0] - targetX) * 4 / 5);
				p[1] = (short)(targetY + (p[1] - targetY) * 4 / 5);
				p[4]++;
				if (p[4] >= 10 || distSq < 25)
				{
					if (p[2] < 0)
					{
						if (SmsPaymentScreen.sentCount[4] == 0)
						{
							// Gold pickups hold a negative amount. Once pay point 4 is bought the amount is
							// doubled, and the negated value is added.
							p[2] *= 2;
						}
						addGold(-p[2]);
					}
					else
					{
						tryAdd(kind, index, 1, false);
					}
					// Stores the key or gold amount after any doubling, shown for 8 frames.
					floatTexts.addElement(new short[]{ p[2], 8 });
					pickups.removeElementAt(i);
				}
			}
		}
	}

	/**
	 * Walks from the newest entry, so the newest line sits lowest and older ones stack above. The
	 * value 1023 shows a fixed text instead of an item name.
	 */
	public static void drawPickupText()
	{
		int offset = 0;
		for (int i = floatTexts.size() - 1; i >= 0; i--)
		{
			short[] t = (short[])floatTexts.elementAt(i);
			if (t[1] > 0)
			{
				int x = camera.viewX + 2;
				int y = camera.viewY + 320 - 25 - offset * MainCanvas.FONT_HEIGHT;
				if (t[0] < 0)
				{
					Painter.drawText("获得" + (-t[0]) + "金", x, y, (byte)2, 0x000000, 0xFFFFFF, 10000);
				}
				else if (t[0] == 1023)
				{
					Painter.drawText("怒气不足！", x, y, (byte)2, 0x000000, 0xFFFFFF, 10000);
				}
				else
				{
					Painter.drawText("获得", x, y, (byte)2, 0x000000, 0xFFFFFF, 10000);
					Painter.drawText(itemByKind(kindOf(t[0]), indexOf(t[0])).name, x + MainCanvas.CHAR_WIDTH * 2, y, (byte)2, 0x000000, 0xED00, 10000);
				}
				t[1]--;
				offset++;
			}
			else
			{
				floatTexts.removeElementAt(i);
			}
		}
	}

	public static void showMessage(String[] lines, int duration)
	{
		messages = lines;
		messageTimer = duration;
	}

	/**
	 * Draws a translucent band sized to the line count between two 2-pixel bars, with each line
	 * centred.
	 */
	public static void drawMessage()
	{
		if (messageTimer == 0 || messages == null) return;
		if (messageTimer > 0)
		{
			messageTimer--;
		}
		Painter.drawRect(camera.viewX, camera.viewY + 10, 240, 2, true, (byte)0, 0x00CF9241, 12000);
		Painter.fillRect(camera.viewX, camera.viewY + 12, 240, MainCanvas.FONT_HEIGHT * messages.length + 4, 0x80000000, 12000);
		Painter.drawRect(camera.viewX, camera.viewY + 16 + MainCanvas.FONT_HEIGHT * messages.length, 240, 2, true, (byte)0, 0x00CF9241, 12000);
		for (int i = 0; i < messages.length; i++)
		{
			Painter.drawText(messages[i], camera.viewX + 120, camera.viewY + 14 + MainCanvas.FONT_HEIGHT * (i * 2 + 1) / 2, (byte)4, 0x000000, 0xFFFFFF, 12000);
		}
	}

	/**
	 * Moves the current actor out of action -2 back to -1 from frame 0; any other action is left
	 * alone.
	 */
	public static void reviveActor()
	{
		if (actors[currentActor].actionState == -2)
		{
			actors[currentActor].setAction(-1);
			actors[currentActor].frameIndex = 0;
		}
	}

	/**
	 * Uses the same state 14 as queueScript, with exitRequested set instead of a script.
	 */
	public static void requestExit()
	{
		MainCanvas.setState((byte)14);
		exitRequested = true;
	}

	public void launch(byte slot, byte mode)//加载
	{
		MainCanvas.setState((byte)1);
		pendingMode = mode;
		scheduleStart(slot);
	}

	/**
	 * TimedAction fires once after GMIDlet.fpsLimit milliseconds.
	 */
	public void scheduleStart(byte slot)
	{
		taskDone = false;
		// One timer thread at a time: the last one ends once its task has run.
		if (timer != null) timer.cancel();
		timer = new Timer();
		timer.schedule(new TimedAction(this, slot), GMIDlet.fpsLimit);
	}

	public void onPause()
	{
	}

	public void onResume()
	{
	}

	public void restartLevel()
	{
		resetLevel();
		startLevel();
	}

	/**
	 * Unlike restartLevel, it skips resetLevel and reloads global events only when no save slot is
	 * pending, ignoring errors.
	 */
	public void retryLevel()
	{
		Painter.releaseImageSet(8);
		if (pendingScript < 0)
		{

			try
			{
				Config.loadGlobalEvents();
			}
			catch (Exception e)
			{
			}
		}

		startLevel();
	}

	/**
	 * Image set 8 comes back here after retryLevel released it.
	 */
	public void leaveLevel()
	{
		resetLevel();
		camera.buffer = null;
		Painter.loadImageSet(8);
	}

	public void loadData()
	{
		loadResources(0);
	}

	public void loadImages()
	{
		loadResources(1);
	}

	public void loadEffects()
	{
		loadResources(2);
	}

	/**
	 * Loads image set 7; closeMenu frees it.
	 */
	public void showStatus()
	{
		Painter.loadImageSet(7);
	}

	public void closeMenu()
	{
		Painter.releaseImageSet(7);
	}

	/**
	 * Frees fighter data and image set 4 first so loadFighterImages refills them for the next
	 * roles.
	 */
	public void prepareLevel()
	{
		PakLoader.releaseFighterData();
		Painter.releaseImageSet(4);
		loadFighterImages(roleIds, roleGroups, camera.items);

	}

	static void setTransitionLabel(ScriptRunner screen, short flag)
	{
		transitionRunner = screen;
		transitionLabel = flag;
	}

	/**
	 * Runs the label once and forgets the runner, so repeated calls from a finished fade do
	 * nothing.
	 */
	static void flushNext()
	{
		if (transitionRunner != null)
		{
			transitionRunner.executeLabel(transitionLabel);
			transitionRunner = null;
		}
	}

}
