/**
 * An equipment definition. The constructor sets maxStack to 99, the most one bag slot holds.
 */
public final class Sprite extends IconDef {
    byte direction;
    byte level;

    short attack;
    short defense;

    short width;
    short height;
    short frame;

    short[][] frameData;

    /**
     * The STAGE_, FACE_, ANIM_, FLAG_ and SIDE_ groups each number their values upward from zero,
     * and FACE_NONE takes 4 after the four directions.
     */
    public static final byte STAGE_INIT = 0;
    public static final byte STAGE_WALK = 1;
    public static final byte STAGE_RUN = 2;
    public static final byte STAGE_JUMP = 3;
    public static final byte STAGE_ATTACK = 4;
    public static final byte STAGE_HIT = 5;
    public static final byte STAGE_FALL = 6;
    public static final byte STAGE_DEAD = 7;

    public static final byte FACE_DOWN = 0;
    public static final byte FACE_LEFT = 1;
    public static final byte FACE_RIGHT = 2;
    public static final byte FACE_UP = 3;
    public static final byte FACE_NONE = 4;

    public static final byte ANIM_0 = 0;
    public static final byte ANIM_1 = 1;
    public static final byte ANIM_2 = 2;
    public static final byte ANIM_3 = 3;
    public static final byte ANIM_4 = 4;
    public static final byte ANIM_5 = 5;
    public static final byte ANIM_6 = 6;
    public static final byte ANIM_7 = 7;
    public static final byte ANIM_8 = 8;
    public static final byte ANIM_9 = 9;
    public static final byte ANIM_10 = 10;

    public static final byte FLAG_OFF = 0;
    public static final byte FLAG_ON = 1;

    public static final byte SIDE_A = 0;
    public static final byte SIDE_B = 1;
    public static final byte SIDE_C = 2;

    /**
     * Only maxStack is set here; every other field keeps Java's default of zero or null until
     * assigned.
     */
    public Sprite() {
        maxStack = 99;
    }
}
