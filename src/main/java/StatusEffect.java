/**
 * A consumable item. It reuses the icon definition and stacks up to 99 in one bag slot.
 */
public final class StatusEffect extends IconDef
{
    /**
     * Byte fields here hold -128 to 127, which bounds what data can store in them.
     */
    byte duration;
    byte frameCount;
    byte cost;
    /**
     * Damage and range are shorts, so they can exceed the byte fields' limit of 127.
     */
    short damage;
    short range;
    byte level;
    byte priority;
    /**
     * Fifteen consecutive category codes, 0 to 14.
     */
    public static final byte CATEGORY_ZERO = 0;
    public static final byte CATEGORY_ONE = 1;
    public static final byte CATEGORY_TWO = 2;
    public static final byte CATEGORY_THREE = 3;
    public static final byte CATEGORY_FOUR = 4;
    public static final byte CATEGORY_FIVE = 5;
    public static final byte CATEGORY_SIX = 6;
    public static final byte CATEGORY_SEVEN = 7;
    public static final byte CATEGORY_EIGHT = 8;
    public static final byte CATEGORY_NINE = 9;
    public static final byte CATEGORY_TEN = 10;
    public static final byte CATEGORY_ELEVEN = 11;
    public static final byte CATEGORY_TWELVE = 12;
    public static final byte CATEGORY_THIRTEEN = 13;
    public static final byte CATEGORY_FOURTEEN = 14;
    /**
     * Seven consecutive state codes, 0 to 6.
     */
    public static final byte STATE_ZERO = 0;
    public static final byte STATE_ONE = 1;
    public static final byte STATE_TWO = 2;
    public static final byte STATE_THREE = 3;
    public static final byte STATE_FOUR = 4;
    public static final byte STATE_FIVE = 5;
    public static final byte STATE_SIX = 6;

    /**
     * The IconDef constructor runs first, so this assignment replaces any stack limit it set.
     */
    public StatusEffect()
    {
        maxStack = 99;
    }
}
