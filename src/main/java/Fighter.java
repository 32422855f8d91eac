/*
 * Models one map actor (hero, ally, NPC or monster): its stats, an animation-driven action state
 * machine, tile collision, enemy AI, combat and drawing. load() reads a stage record, and recalc()
 * rebuilds stats from role data, the class formula, growth, equipment and passives. Each tick,
 * update() runs timers, respawn and scripted waits or paths. It then runs held-key input for the
 * current actor or aiTick for the others, and last updateState(), which commits what
 * setAction/setDirection queued, steps frames through applyFrame and leaves screenX/screenY for
 * render(). Requests land only at that commit, so AI routines test nextAction. takeHit and die
 * settle damage, statuses, EXP, drops and respawn.
 */
import java.util.Vector;

public class Fighter {
    public static final byte LINK_0 = 0;
    public static final byte LINK_1 = 1;
    public static final byte LINK_2 = 2;
    /**
     * Team, one of the SIDE_ values. It is handed to spawnProjectile as the shot's side. takeHit
     * plays the critical flash only for SIDE_MONSTER targets and sets the burst frames only for
     * SIDE_HERO targets.
     */
    byte side;
    public static final byte SIDE_NPC = 0;
    public static final byte SIDE_HERO = 1;
    public static final byte SIDE_ALLY = 2;
    public static final byte SIDE_MONSTER = 3;
    static byte LEVEL_CAP = 60;
    /**
     * Row index into PakLoader.fighterData and fighterBonuses, read by loadRole. For monsters and
     * charId 33 actors, load() first remaps it through the current map's items table when that
     * table exists.
     */
    byte role;
    /**
     * 1-based level. loadClassStats evaluates the class formula at level - 1, and levelUp stops at
     * 60.
     */
    byte level = 1;
    /**
     * Taken from fighterData[role][0] and used to index PakLoader.formulas. Some ranges are
     * handled apart: 20–28 pay five times the EXP, skip the hurt state and never respawn; 41–50
     * pay double; 29–40 and 60 upward pay the fixed exp field.
     */
    byte classId;
    /**
     * Current HP. takeHit never takes it below 0, or below 1 for the undyingSlot actor, and heal
     * and recalc cap it at maxHp.
     */
    int maxHp;
    int hp;
    short maxMp;
    short mp;
    /**
     * Ultimate gauge, capped at maxGauge (1000 from loadRole). Each landed hit adds the attacker's
     * gaugeGain through heal(). Key 49 needs it full while gaugeRequired is set, and then zeroes
     * it.
     */
    short maxGauge;
    short gauge;
    /**
     * Threshold for the next level, from GameView.levelExp(level); it is set in loadClassStats and
     * again after each level gained.
     */
    int expNeeded;
    /**
     * On the hero, accumulated EXP that levelUp spends. On other actors it is the class formula's
     * stats[12], which die() pays as a fixed reward for some class ranges. loadClassStats
     * overwrites it, so hero callers of recalc save and restore it.
     */
    int exp;
    short attackPower;
    short defensePower;
    /**
     * Percent that takeHit tests with Painter.chance for a critical; recalc caps it at 100 after
     * equipment and passives have added to it.
     */
    byte critPercent;
    byte dodge;
    /**
     * HP that the attacker regains through heal() on every hit it lands. It is fed by affix type 6
     * and passive kind 6.
     */
    short hpDrain;
    byte mpRegen;
    /**
     * Gauge points the attacker gains per landed hit; loadRole resets it to 10 before affixes and
     * passives add to it.
     */
    byte gaugeGain;
    /**
     * Percent chances, tested in takeHit, that a hit from this actor poisons the target for 50
     * ticks or freezes it for 30.
     */
    byte poisonChance;
    byte freezeChance;
    /**
     * Percent added to drop odds; dropItems and rollChance read it from actors[0]. loadRole starts
     * it at 20 when Config.flags[312] is 1, else 0.
     */
    short dropBonus;
    byte ultimateBonus;
    byte roleParam3;
    byte roleParam4;
    /**
     * Status row whose icon drawStatusIcons draws even while that status is inactive; -1, set by
     * load, shows none.
     */
    byte shownStatus;
    /**
     * Drop rows from fighterBonuses: [0] the item id and [1] the chance out of 1000 before
     * dropBonus is applied.
     */
    short[][] drops;
    /**
     * Extra max HP, MP, attack and defense that applyGrowth adds after the class formula. recalc
     * never resets them, so they survive every rebuild.
     */
    short growthHp;
    short growthMp;
    short growthAtk;
    short growthDef;
    /**
     * getAttack() cached once per update; fireProjectile passes it as the shot's damage.
     */
    short attackTotal;
    /**
     * Six status rows of {ticks left, potency}. Row 0 is an attack buff read by getAttack, row 1 a
     * defense buff read by getDefense, row 3 poison applied every 5 frames, and row 4 a freeze
     * that blocks input and AI. A negative duration never counts down, so it lasts until cleared.
     */
    short[][] statusEffects = new short[6][2];
    static final byte MOTION_0 = 0;
    static final byte MOTION_1 = 1;
    static final byte MOTION_3 = 3;
    static final byte MOTION_4 = 4;
    static final byte MOTION_5 = 5;
    /**
     * Hero-only rows of {skill id, level, unlocked flag}. Shortcut slots hold row indexes, key 49
     * casts the last row, and getAttack reads row 6 for the buff percent.
     */
    short[][] skillTable;
    /**
     * Hero-only rows of {passive id, level, unlocked flag}; applyPassives adds only rows whose
     * flag is non-zero.
     */
    short[][] passiveTable;
    /**
     * Four item records, each with its item id at [1], or null when the slot is empty. [0] sets
     * setTier by id range, and buildPartImages picks part images from [0], [1] and [2]. The set
     * bonus needs all four slots filled.
     */
    short[][] equips = new short[4][];
    /**
     * Computed by recalc before equipment is summed. When true, equipment stat sums and affix
     * totals are scaled by 11/10.
     */
    boolean setBonus;
    int classFlag;
    byte mode;
    GameView owner;
    /**
     * Frame time of the walking animations 3–5, chosen by setMoveSpeed from MOVE_STEPS. Walking
     * moves once per frame, so a smaller value walks faster.
     */
    int walkFrameDelay;
    /**
     * animRate divides the tile width into walk steps. updateState copies it into animRateCopy
     * each tick and sets reach = tileWidth / animRateCopy. With a 16-pixel tile and the default 4,
     * each walk step is 4 pixels.
     */
    int animRateCopy;
    int animRate;
    /**
     * Pixels per walk step, and also the tolerance within which moveAlongPath and runAi(2) count a
     * waypoint as reached.
     */
    int reach;
    /**
     * Directions are 0 up, 1 right, 2 down and 3 left, as the move vectors in updateState show.
     * facing picks the animation and is copied from baseDirection each tick; setDirection writes
     * both baseDirection and nextDirection.
     */
    int facing;
    int baseDirection;
    static byte[] BOUNCE_OFFSETS = {0, -4, -8, -4, 0};
    byte variant;
    int frameOffsetX;
    int frameOffsetY;
    /**
     * posX is the left edge and posY the foot line. The body covers rows posY - height to posY -
     * 1, which are the rows moveBy and canMoveDir probe.
     */
    int posX;
    int posY;
    /**
     * direction is the committed move direction. nextDirection is the queued one, committed with a
     * frame reset at the next updateState.
     */
    int direction;
    int nextDirection;
    /**
     * Draw anchor built by updateState: the negated frame origin, plus the body centre (posX +
     * width/2, posY - height/2), plus any shake or hop offset.
     */
    int screenX;
    int screenY;
    short width = 16;
    short height = 16;
    int moveX = 0;
    int moveY = 0;
    /**
     * Negative values are ACT_ actions; a non-negative value plays that raw animation index
     * through updateState's default branch. nextAction holds what setAction queued, and switching
     * to it resets frameIndex and frameTimer.
     */
    byte actionState;
    byte nextAction;
    /**
     * Sprite frame number, taken by applyFrame from field 0 of the current motion frame.
     */
    byte spriteFrame;
    /**
     * Position within the current action. Most actions index motion frames with it; dash counts
     * moves with it, and hurt and hop index their offset tables.
     */
    int frameIndex;
    byte aiType;
    boolean loaded;
    // findHitActor skips actors with this set; nothing sets it (die() clears active instead)
    boolean dead;
    // percent chance tested when the hero touches a charId 33 chest; set by script ops
    byte mimicChance;
    // checkpoint is copied from progress by a script op; neither is read elsewhere
    int checkpoint;
    int progress;
    int slot;
    String name;
    short charId;
    boolean active = true;
    boolean showShadow;
    byte drawLayer;
    /**
     * Ticks left on the current frame. applyFrame reloads it only after it has reached 0 or below,
     * and most actions advance frameIndex when the decrement takes it there.
     */
    byte frameTimer = 0;
    /**
     * 1 when the sprite is drawn mirrored. applyFrame XORs the frame's own flip bit when the
     * action faces right.
     */
    byte flipX;
    /**
     * Points {x, y} from setPath or setPathMode, followed by moveAlongPath or runAi(2).
     */
    short[][] waypoints;
    /**
     * Blink effect. While blinkTimer is positive, update() flips active on each tick where
     * blinkTimer / blinkPeriod is even, and fires the callback when the timer reaches 0.
     * blinkPeriod must be non-zero while blinkTimer is set.
     */
    short blinkTimer;
    short blinkPeriod;
    byte fxState;
    /**
     * Overlay effect id drawn by render around the actor; -1 means none. fxFrame picks its motion,
     * fxOffsetX/Y shift it, and fxSpeed divides frameCount to choose its frame, so fxSpeed must be
     * non-zero while fxId is set.
     */
    short fxId;
    byte fxFrame;
    short fxOffsetX;
    short fxOffsetY;
    byte fxSpeed;
    /**
     * Index into render's layers array for the overlay's depth. With 1, the overlay sorts by posY
     * plus fxOffsetY.
     */
    byte fxLayer;
    public static final byte ACT_STAND = -1;
    public static final byte ACT_WALK = -2;
    public static final byte ACT_ATTACK = -3;
    public static final byte ACT_DOWN = -4;
    public static final byte ACT_FLY = -5;
    public static final byte ACT_HOVER = -6;
    public static final byte ACT_JUMP = -7;
    public static final byte ACT_HURT = -8;
    public static final byte ACT_DASH = -9;
    public static final byte ACT_SPECIAL = -10;
    public static final byte ACT_SKILL_A = -12;
    public static final byte ACT_SKILL_B = -13;
    public static final byte ACT_SKILL_C = -14;
    public static final byte ACT_TELEPORT = -15;
    public static final byte ANIM_STAND_DOWN = 0;
    public static final byte ANIM_STAND_UP = 1;
    public static final byte ANIM_STAND_SIDE = 2;
    public static final byte ANIM_WALK_DOWN = 3;
    public static final byte ANIM_WALK_UP = 4;
    public static final byte ANIM_WALK_SIDE = 5;
    public static final byte ANIM_ATTACK_DOWN = 6;
    public static final byte ANIM_ATTACK_UP = 7;
    public static final byte ANIM_ATTACK_SIDE = 8;
    public static final byte ANIM_FALLEN_DOWN = 9;
    public static final byte ANIM_FALLEN_UP = 10;
    public static final byte ANIM_FALLEN_SIDE = 11;
    public static final byte ANIM_FLY_DOWN = 12;
    public static final byte ANIM_FLY_UP = 13;
    public static final byte ANIM_FLY_SIDE = 14;
    public static final byte ANIM_DASH_DOWN = 15;
    public static final byte ANIM_DASH_UP = 16;
    public static final byte ANIM_DASH_SIDE = 17;
    public static final byte ANIM_SPECIAL_DOWN = 18;
    public static final byte ANIM_SPECIAL_UP = 19;
    public static final byte ANIM_SPECIAL_SIDE = 20;
    public static final byte ANIM_SKILL_A_DOWN = 21;
    public static final byte ANIM_SKILL_A_UP = 22;
    public static final byte ANIM_SKILL_A_SIDE = 23;
    public static final byte ANIM_SKILL_B_DOWN = 24;
    public static final byte ANIM_SKILL_B_UP = 25;
    public static final byte ANIM_SKILL_B_SIDE = 26;
    public static final byte ANIM_SKILL_C_DOWN = 27;
    public static final byte ANIM_SKILL_C_UP = 28;
    public static final byte ANIM_SKILL_C_SIDE = 29;
    public static final byte ANIM_SET_ATTACK_DOWN = 30;
    public static final byte ANIM_SET_ATTACK_UP = 31;
    public static final byte ANIM_SET_ATTACK_SIDE = 32;
    public static final byte ANIM_LOOP = 33;
    public static final byte ANIM_EXTRA = 34;
    public static final byte ANIM_TELEPORT_DOWN = 35;
    public static final byte ANIM_TELEPORT_UP = 36;
    public static final byte ANIM_TELEPORT_SIDE = 37;
    public static final byte SLOT_0 = 0;
    public static final byte SLOT_1 = 1;
    public static final byte SLOT_2 = 2;
    public static final byte SLOT_3 = 3;
    public static final byte SLOT_4 = 4;
    public static final byte SLOT_5 = 5;
    public static final byte SLOT_6 = 6;
    public static final byte STAT_0 = 0;
    public static final byte STAT_1 = 1;
    public static final byte STAT_2 = 2;
    public static final byte STAT_3 = 3;
    public static final byte STAT_4 = 4;
    public static final byte STAT_5 = 5;
    public static final byte STAT_6 = 6;
    public static final byte STAT_7 = 7;
    /**
     * When set, key 49 needs a full gauge and empties it after casting. When clear, the ultimate
     * costs no gauge.
     */
    static boolean gaugeRequired = true;
    /**
     * Set by requestStop on key release. updateState uses it to turn fly-move into hover or walk
     * into stand, and cancelStop clears it while a direction key is held.
     */
    boolean stopPending;
    /**
     * True while following setPath waypoints; moveAlongPath clears it after the last point. While
     * it is set, isFree and isWalkable report every point free, so the actor passes through walls
     * and other actors.
     */
    boolean scripted;
    private int frameTotal;
    /**
     * Three skill shortcuts holding skillTable row indexes, -1 when empty. Keys 55, 57 and 48 cast
     * slots 0, 1 and 2.
     */
    short[] slots;
    /**
     * Running skill id, -1 when none. While it is set, updateAttackPower calls the skill's
     * applyEffects every tick, and handleKey, handleInput and aiTick do nothing; a charId 0 actor
     * also ignores hits.
     */
    int skillId = -1;
    int skillLevel;
    /**
     * Reset to 0 by castSkill and setSkill whenever a skill starts.
     */
    int castFrame;
    /**
     * Ticks from a respawning actor's death to its return, counted down by updateRespawn.
     */
    static final int RECOVER_FRAMES = 330;
    /**
     * Shared switch for updateRespawn; while it is false, respawnTimer does not count down.
     */
    static boolean respawnEnabled = true;
    /**
     * Spawn point set in load; updateRespawn puts the actor back here.
     */
    int homeX;
    int homeY;
    int respawnTimer;
    /**
     * Teleport destination, picked at frame 3 of the teleport action and applied at frame 5. It is
     * static, so every actor shares it.
     */
    static int pendingX;
    static int pendingY;
    public static byte targetIndex = -1;
    /**
     * Skill reward picked by prepareSkill: kind 0 is a skillTable row, kind 1 a passiveTable row.
     * pendingSkill is that row, or -1 when none is pending. pendingSlot names an actor slot whose
     * death skips the random roll; it is reset to -1 once a reward is picked.
     */
    static byte pendingSkillKind;
    static short pendingSkill = -1;
    static byte pendingSlot = -1;
    /**
     * runAi(1) alternates between a random heading (when true) and reversing the current one (when
     * false).
     */
    boolean wanderRandom = true;
    /**
     * Ticks until runAi(1) picks its next heading; it is reset to between 20 and 40.
     */
    byte aiDecisionTimer;
    byte waypointIndex;
    /**
     * Shared level-up animation step: -1 when idle, 0–11 while drawLevelUp plays it.
     */
    static byte levelUpTimer = -1;
    /**
     * Set when the current frame's time is negative; render skips the actor while it is set.
     */
    boolean frameHidden;
    /**
     * Five image ids for the hero's layered sprite, built by buildPartImages and drawn through
     * Painter.drawParts.
     */
    short[] partImages;
    /**
     * Eight sparks of {x, y, image region, age} for the glow that drawEffects draws when
     * allEquipped is set.
     */
    short[][] sparks = new short[8][4];
    /**
     * Pixels per age step by which randomizeEffects lifts a freshly placed spark.
     */
    byte sparkScale = 2;
    /**
     * Set by sumEquipStat when all four slots hold items whose names end in "+3"; render then
     * draws the sparks.
     */
    boolean allEquipped = false;
    final byte[] taskStateOrder = {2, 0, 1, 3};
    /**
     * Task ids whose states choose the mark drawn over this actor; null draws no mark.
     */
    short[] taskIds;
    /**
     * Row of FRAME_SEQ being played over the actor, -1 when none; emoteFrame is the position
     * within that row.
     */
    int emoteId = -1;
    int emoteFrame;
    byte emoteState;
    /**
     * Face-sprite frame sequences for emotes, one row per emoteId. drawEmote shows one entry per
     * draw and fires the callback after the last.
     */
    static byte[][] FRAME_SEQ = {{0, 1, 2, 3, 4, 5, 4, 5, 4, 5}, {0, 1, 2, 3, 21, 22, 21, 22, 21, 22},
            {0, 1, 2, 3, 34, 35, 36, 35, 36, 35, 36}, {0, 1, 2, 3, 19, 20, 19, 20, 19, 20},
            {0, 1, 2, 3, 26, 27, 26, 27, 26, 27}, {0, 1, 2, 3, 10, 11, 12, 13, 14},
            {0, 1, 2, 3, 23, 24, 25, 23, 24, 25}, {0, 1, 2, 3, 6, 7, 37, 7, 6, 7, 37},
            {0, 1, 2, 3, 15, 15, 16, 15, 16, 15, 16}, {0, 1, 2, 3, 40, 41, 40, 41, 40, 41},
            {0, 1, 2, 3, 17, 18, 17, 18, 17, 18}, {0, 1, 2, 3, 8, 9, 8, 9, 8, 9}, {0, 1, 2, 3, 28, 29, 30, 31, 32, 33},
            {0, 1, 2, 3, 37, 37, 38, 38, 39, 39}};
    /**
     * Ticks the HP bar stays visible after a hit; takeHit sets it to 30 and drawHpBar counts it
     * down.
     */
    byte hpBarTimer;
    /**
     * Set by moveBy when an axis could not advance at all; moveWithCheck then tries slideAround
     * for the controlled actor.
     */
    boolean blocked;
    /**
     * One-shot script continuation: runCallback runs label onDoneArg of onDone and then clears it.
     */
    ScriptRunner onDone;
    short onDoneArg;
    /**
     * Ticks of walking left in a startWait. The walk branch of updateState counts it down, and
     * update() ends the wait when it reaches 0.
     */
    int delay;
    /**
     * Set by startWait. Until delay runs out, key releases and handleKey are ignored. Then
     * update() makes the actor stand, restores nextDirection to facing and fires the callback.
     */
    boolean declaredWaiting;
    /**
     * Marks an action started by a script. The updateState branch that ends that action fires the
     * callback and clears the flag; while it is set, handleKey does nothing.
     */
    boolean forceCommand;
    /**
     * Ticks that forceWait holds the stand before firing the callback.
     */
    int forceCountdown;
    /**
     * animRate choices for setStepRate; index 0 (16) gives the smallest walk step.
     */
    static byte[] STEP_SIZES = {16, 8, 4, 2, 1};
    /**
     * walkFrameDelay choices for setMoveSpeed; index 4 (1 tick per frame) walks fastest.
     */
    static byte[] MOVE_STEPS = {5, 4, 3, 2, 1};
    /**
     * Hit kind set by motion-script command 2 together with the attack box; applyActionFrames
     * resets it to 0 each tick.
     */
    byte hitType;
    /**
     * Weapon set tier 0–3, set by applyEquipment from the weapon id. Above 0, the attack plays the
     * set-attack animations and queues the blast at frames 12 and 15. At tier 3, hero hits from
     * frame 15 on are doubled.
     */
    byte setTier;
    public static final byte ATTACK_0 = 0;
    public static final byte ATTACK_1 = 1;
    public static final byte ATTACK_2 = 2;
    public static final byte ATTACK_3 = 3;
    public static final byte ATTACK_4 = 4;
    /**
     * Attack box of the current frame, from script command 2 and mirrored when facing right. atkW
     * 0 means the frame has no attack box.
     */
    int atkX;
    int atkY;
    int atkW;
    int atkH;
    /**
     * Body box. It is reset each tick to spriteOrigins row 0 and replaced by script command 1.
     */
    int bodyX;
    int bodyY;
    int bodyW;
    int bodyH;
    /**
     * warnX/warnY come from spriteOrigins row 1, and sightX/sightY are half of its size. The AI
     * sees a target when both centre distances are under sightX and sightY.
     */
    short warnX;
    short warnY;
    short sightX = 200;
    short sightY = 200;
    /**
     * offsetX/offsetY come from spriteOrigins row 2, and reachX/reachY are half of its size. The
     * AI attacks when both distances are under the reach values.
     */
    short offsetX;
    short offsetY;
    short reachX = 30;
    short reachY = 30;
    /**
     * Point that fireProjectile aims at; each AI routine sets it to the controlled actor's centre.
     */
    int aimX;
    int aimY;
    //怪物类型
    public static final byte TYPE_0 = 0;
    public static final byte TYPE_1 = 1;
    public static final byte TYPE_2 = 2;
    public static final byte TYPE_3 = 3;
    public static final byte TYPE_4 = 4;
    public static final byte TYPE_5 = 5;
    public static final byte TYPE_6 = 6;
    public static final byte TYPE_7 = 7;
    public static final byte TYPE_8 = 8;
    public static final byte TYPE_9 = 9;
    public static final byte TYPE_10 = 10;
    public static final byte TYPE_11 = 11;
    public static final byte TYPE_12 = 12;
    public static final byte TYPE_13 = 13;
    public static final byte TYPE_14 = 14;
    public static final byte TYPE_15 = 15;
    /**
     * Ticks before the next AI attack. AI routines count it down, and takeHit cuts it by 10.
     */
    int attackCooldown = 40;
    int patrolStep;
    /**
     * Chase ticks since the last pause. Past 20 (30 in aiPatrol) the AI stands for a few ticks and
     * the count restarts.
     */
    int chaseSteps;
    /**
     * Offset added to the point the AI faces while chasing; wandering resets it to 0.
     */
    int aiJitterX;
    int aiJitterY;
    /**
     * Thresholds compared with Painter.random(100). waitChance decides whether aiCharge wanders
     * while cooling down; idleChance is the attack odds of the chase routines; aggroChance is the
     * attack odds of aiCharge.
     */
    int waitChance = 50;
    int idleChance = 66;
    int aggroChance = 30;
    /**
     * General AI timer whose use differs per routine, mostly ticks until the next attack, cast or
     * chase.
     */
    int aiTimer;
    /**
     * aiCaster's side-step timer.
     */
    byte wanderTimer = 0;
    /**
     * Number of HP thresholds aiCaster has already handled, 0–3.
     */
    byte phaseCount = 0;
    /**
     * aiArcher's ticks until its next teleport.
     */
    int teleportTimer = 10;
    /**
     * Casts aiGuard has made in the current burst.
     */
    int burstCount = 0;
    /**
     * Number of HP thresholds aiBurst has already handled, 0–3.
     */
    int rageStage;
    /**
     * {horizontal, vertical} directions from pickDirections, with -1 for an axis within 10 pixels.
     * lastDir is taken from the point stored by rememberTarget; curDirs is recomputed from it to
     * detect a change; moveDirs is taken from the current position.
     */
    byte[] lastDir = new byte[2];
    byte[] moveDirs = new byte[2];
    /**
     * Headings that steerTo found blocked, stored as strings and retried first.
     */
    Vector pathQueue = new Vector<>();
    /**
     * Which entry of moveDirs steerTo tries next. It flips whenever that axis is blocked or
     * already lined up.
     */
    int altDirIdx = 0;
    /**
     * Position stored by rememberTarget, used as the origin for detecting that the target's
     * direction has changed.
     */
    int lastX;
    int lastY;
    byte[] curDirs = new byte[2];
    /**
     * Ticks during which takeHit ignores hits. It is set from the hit's stunFrames, or 4 for
     * bosses.
     */
    int invulnTimer;
    // slot that cannot drop below 1 HP
    static byte undyingSlot;
    // set by script ops; nothing in the code reads them
    static boolean battleFlag;
    static boolean stateLocked;
    /**
     * An attack press made during an attack; finishAttack consumes it to chain the next swing
     * instead of stopping.
     */
    boolean attackQueued;
    /**
     * Set by motion command 3 for the controlled actor, and when an attack animation wraps.
     * finishAttack acts only while it is set.
     */
    boolean commandDone;
    /**
     * Floating damage numbers shared by all actors; each entry is {value, style, x, y, age,
     * depth}.
     */
    static Vector damageNumbers = new Vector<>();
    public static final byte ORDER_0 = 0;
    public static final byte ORDER_1 = 1;
    public static final byte ORDER_2 = 2;
    public static final byte ORDER_3 = 3;
    public static final byte ORDER_5 = 5;
    // vertical rise of the floating damage numbers per frame
    static byte[][] SPREAD = {{0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, -12, -18, -26, -30, -32, -35, -35, -35}};

    /**
     * Only records the slot and the owning view; load() must run before the actor is used.
     */
    public Fighter(GameView owner, int slotIndex) {
        slot = (byte) slotIndex;
        this.owner = owner;
    }

    /**
     * Reads a stage record whose entries are looked up in Config's stage tables: [0] name, [1]
     * active, [2] AI type, [4] shadow, [5] a layout list, [6] role, [7] level and [8] side.
     */
    public void load(short[] data) {
        name = Config.lookupString(data[0], Config.stageStrings);
        active = Config.lookupBoolean(data[1], Config.stageStrings);
        aiType = (byte) Config.lookupInt(data[2], Config.stageStrings, Config.stageInts);
        loaded = false;
        showShadow = Config.lookupBoolean(data[4], Config.stageStrings);
        // Layout list: {charId, x, y, width, height, direction}.
        short[] layout = Config.lookupShorts(data[5], Config.stageLists);
        charId = layout[0];
        homeX = posX = layout[1];
        // Turns the record's y into the foot line. For example, y 100 with height 32 gives posY
        // 84; a 16-pixel-tall actor keeps its y.
        homeY = posY = layout[2] - layout[4] + 16;
        width = layout[3];
        height = layout[4];
        short startDirection = layout[5];
        nextDirection = startDirection;
        direction = startDirection;
        facing = startDirection;
        baseDirection = startDirection;
        role = (byte) data[6];
        level = (byte) data[7];
        side = (byte) data[8];
        // Monsters and charId 33 actors take the role remapped by the current map's items table
        // and, when positive, the map's enemyLevel instead of the record's level.
        if (side == SIDE_MONSTER || charId == 33) {
            if (GameView.camera.items != null) {
                role = (byte) GameView.camera.items[role];
            }
            if (GameView.camera.enemyLevel > 0) {
                level = GameView.camera.enemyLevel;
            }
        }
        // Only slot 0 gets skill and passive tables. Their rows list ids 0..8 and 0..13 at level 0
        // and locked, and the shortcuts start empty.
        if (slot == 0) {
            skillTable = new short[9][3];
            for (int i = 0; i < skillTable.length; i++) {
                skillTable[i][0] = (short) i;
            }
            passiveTable = new short[14][3];
            for (int i = 0; i < passiveTable.length; i++) {
                passiveTable[i][0] = (short) i;
            }
            slots = new short[]{-1, -1, -1};
            buildPartImages();
        }
        // recalc clamps hp and mp to the new maxima, so both are filled only after it.
        loadLevel(role, level);
        hp = maxHp;
        mp = maxMp;
        // actionState and nextAction start equal, so the first updateState does not treat this as
        // an action change.
        actionState = -1;
        nextAction = -1;
        frameIndex = 0;
        frameTimer = 0;
        waypointIndex = 0;
        waypoints = null;
        animRateCopy = 4;
        animRate = 4;
        walkFrameDelay = 1;
        invulnTimer = 0;
        drawLayer = 1;
        fxState = 0;
        shownStatus = -1;
        fxId = -1;
    }

    /**
     * Copies the sight and reach boxes from spriteOrigins rows 1 and 2, halving their sizes into
     * half-extents. With no origins, the defaults of 200 and 30 stay.
     */
    void loadRanges() {
        if (PakLoader.spriteOrigins[charId] == null) {
            return;
        }
        warnX = PakLoader.spriteOrigins[charId][1][0];
        warnY = PakLoader.spriteOrigins[charId][1][1];
        sightX = (short) (PakLoader.spriteOrigins[charId][1][2] / 2);
        sightY = (short) (PakLoader.spriteOrigins[charId][1][3] / 2);
        offsetX = PakLoader.spriteOrigins[charId][2][0];
        offsetY = PakLoader.spriteOrigins[charId][2][1];
        reachX = (short) (PakLoader.spriteOrigins[charId][2][2] / 2);
        reachY = (short) (PakLoader.spriteOrigins[charId][2][3] / 2);
    }

    /**
     * Rebuilds stats through recalc from the role and level fields, then copies the class's EXP
     * value and flag; the hero's accumulated EXP is overwritten here.
     */
    public void loadLevel(int roleId, int levelValue) {
        recalc();
        int[] stats = PakLoader.formulas[classId];
        exp = stats[12];
        classFlag = stats[13];
    }

    /**
     * Maps one key code to an action: -5 attacks; -1, -2, -3 and -4 move up, down, left and right;
     * 48, 55 and 57 cast shortcut slots; 49 casts the ultimate; 51 toggles flight. Nothing happens
     * while scripted, forced, waiting, casting or frozen.
     */
    public void handleKey(int key) {
        if (!scripted && !forceCommand && !declaredWaiting && skillId == -1 && statusEffects[4][0] == 0) {
            switch (key) {
                case -5:
                    if (!GameView.actorsFrozen) {
                        triggerAttack();
                    }
                    break;
                case -4:
                    // A direction key lifts a hovering actor into fly-move and sets
                    // GameView.actorsFrozen, which blocks attacks and skill keys, or starts a walk
                    // from standing and clears that flag. cancelStop keeps a held key from being
                    // cut short by an earlier release.
                    switch (actionState) {
                        case -6:
                            setAction(-5);
                            GameView.actorsFrozen = true;
                            break;
                        case -1:
                            setAction(-2);
                            GameView.actorsFrozen = false;
                            break;
                        default:
                            break;
                    }
                    setDirection(1);
                    cancelStop();
                    break;
                case -3:
                    switch (actionState) {
                        case -6:
                            setAction(-5);
                            GameView.actorsFrozen = true;
                            break;
                        case -1:
                            setAction(-2);
                            GameView.actorsFrozen = false;
                            break;
                        default:
                            break;
                    }
                    setDirection(3);
                    cancelStop();
                    break;
                case -2:
                    switch (actionState) {
                        case -6:
                            setAction(-5);
                            GameView.actorsFrozen = true;
                            break;
                        case -1:
                            setAction(-2);
                            GameView.actorsFrozen = false;
                            break;
                        default:
                            break;
                    }
                    setDirection(2);
                    cancelStop();
                    break;
                case -1:
                    switch (actionState) {
                        case -6:
                            setAction(-5);
                            GameView.actorsFrozen = true;
                            break;
                        case -1:
                            setAction(-2);
                            GameView.actorsFrozen = false;
                            break;
                        default:
                            break;
                    }
                    setDirection(0);
                    cancelStop();
                    break;
                case 48:
                    if (slots[2] >= 0 && !GameView.actorsFrozen) {
                        GameScreen.blinkSlot = 2;
                        GameScreen.blinkCounter = 6;
                        castSkill(skillTable[slots[2]][0], skillTable[slots[2]][1]);
                    }
                    break;
                case 49:
                    if (!GameView.actorsFrozen && Config.flags[5] != 0) {
                        // Without a full gauge, a float text is queued and nothing is cast.
                        if (gauge < maxGauge && gaugeRequired) {
                            GameView.floatTexts.addElement(new short[]{1023, 8});
                            break;
                        }
                        // The ultimate is always the last skillTable row.
                        int last = skillTable.length - 1;
                        castSkill(skillTable[last][0], skillTable[last][1]);
                        if (gaugeRequired) {
                            gauge = 0;
                        }
                        Achievement.ultimatesUsed++;
                        Achievement.tryComplete(2, 8);
                    }
                    break;
                case 51:
                    if (Config.flags[44] == 0) {
                        return;
                    }
                    // Flight toggle, enabled by Config.flags[44]. Hovering lands only when isFree
                    // allows the feet position, else a message shows. Standing takes off only
                    // while GameView.enabled, and a message replaces take-off when flags[10] is 1
                    // and sentCount[5] is positive.
                    switch (actionState) {
                        case -6:
                            if (isFree(posX, posY)) {
                                setAction(-1);
                                GameView.actorsFrozen = false;
                                break;
                            }
                            MainCanvas.startText(new String[]{"无法降落！"});
                            break;
                        case -1:
                            if (GameView.enabled) {
                                if (Config.flags[10] == 1 && SmsPaymentScreen.sentCount[5] > 0) {
                                    MainCanvas.startText(new String[]{"飞行功能可商城购买"});
                                    break;
                                }
                                setAction(-6);
                                GameView.actorsFrozen = true;
                                break;
                            }
                            MainCanvas.startText(new String[]{"现在不能飞行"});
                            break;
                        default:
                            break;
                    }
                    break;
                case 55:
                    if (slots[0] >= 0 && !GameView.actorsFrozen) {
                        GameScreen.blinkSlot = 0;
                        GameScreen.blinkCounter = 6;
                        castSkill(skillTable[slots[0]][0], skillTable[slots[0]][1]);
                    }
                    break;
                case 57:
                    if (slots[1] >= 0 && !GameView.actorsFrozen) {
                        GameScreen.blinkSlot = 1;
                        GameScreen.blinkCounter = 6;
                        castSkill(skillTable[slots[1]][0], skillTable[slots[1]][1]);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Assigns a skill to a shortcut; if another shortcut already holds that skill, the two swap.
     * With slots {3, 5, -1}, setSlot(1, 3) gives {5, 3, -1}.
     */
    public void setSlot(int index, int skill) {
        for (int i = 0; i < 3; i++) {
            if (i != index && slots[i] == skill) {
                slots[i] = slots[index];
            }
        }
        slots[index] = (short) skill;
    }

    /**
     * Drops a pending stop; when standing, it also restarts the stand loop at frame 0.
     */
    public void cancelStop() {
        stopPending = false;
        if (actionState == -1) {
            frameIndex = 0;
        }
    }

    /**
     * Records a key release for updateState to act on; it is ignored outside player control.
     */
    public void requestStop() {
        if (!Config.playerControl) {
            return;
        }
        stopPending = true;
    }

    /**
     * Number of frames in an animation. It falls back to motion 0 when this sprite lacks the
     * animation, and returns 0 with no motion data.
     */
    private int countFrames(byte anim) {
        if (PakLoader.spriteMotions[charId] == null) {
            return 0;
        }
        if (PakLoader.spriteMotions[charId][anim] == null) {
            return PakLoader.spriteMotions[charId][0].length;
        }
        return PakLoader.spriteMotions[charId][anim].length;
    }

    /**
     * Reads one field of a motion frame, as applyFrame uses them: 0 sprite frame, 1 flip bit, 2
     * duration, 3 x origin, 4 mirrored x origin, 5 y origin. Only the motion-0 fallback wraps the
     * index: index 8 of a 6-frame motion reads frame 2. A present motion needs the index in range.
     */
    private byte frameValue(byte anim, byte field, int index) {
        if (PakLoader.spriteMotions[charId] == null) {
            return 0;
        }
        if (PakLoader.spriteMotions[charId][anim] == null) {
            int wrapped = index % PakLoader.spriteMotions[charId][0].length;
            return (byte) Painter.readValue(PakLoader.spriteMotions[charId][0][wrapped], field);
        }
        return (byte) Painter.readValue(PakLoader.spriteMotions[charId][anim][index], field);
    }

    /**
     * Loads frame index of anim: sets the sprite frame and flip, subtracts the frame origin from
     * screenX/screenY, reloads frameTimer only if the previous one has run out, records frameTotal
     * and runs the frame's motion script.
     */
    private void applyFrame(byte anim, boolean mirrored, int index) {
        spriteFrame = frameValue(anim, (byte) 0, index);
        flipX = (byte) (mirrored ? frameValue(anim, (byte) 1, index) ^ 1 : frameValue(anim, (byte) 1, index));
        // Mirrored frames use the separate origin field 4, which keeps the sprite anchored when
        // flipped.
        screenX += frameValue(anim, mirrored ? (byte) 4 : (byte) 3, index) * -1;
        screenY += frameValue(anim, (byte) 5, index) * -1;
        if (frameTimer <= 0) {
            frameHidden = false;
            switch (anim) {
                case 3:
                case 4:
                case 5:
                    // Walk animations take their speed from walkFrameDelay instead of the motion
                    // data.
                    frameTimer = (byte) walkFrameDelay;
                    break;
                default:
                    frameTimer = frameValue(anim, (byte) 2, index);
                    // a negative frame time marks a frame that is not drawn
                    if (frameTimer < 0) {
                        frameHidden = true;
                        frameTimer = (byte) -frameTimer;
                    }
                    break;
            }
        }
        frameTotal = countFrames(anim);
        // This runs on every tick, not once per frame, so motion commands that move or fire repeat
        // for each tick the frame is held.
        applyActionFrames(anim, index, mirrored);
    }

    /**
     * One game tick for the actor. Timers, blink and respawn run even while inactive. Then come
     * waits or paths, input or AI, attack power, status effects and animation, plus MP
     * regeneration every 50 frames.
     */
    public void update() {
        if (invulnTimer > 0) {
            invulnTimer--;
        }
        if (blinkTimer > 0) {
            if (blinkTimer / blinkPeriod % 2 == 0) {
                active = !active;
            }
            if (--blinkTimer == 0) {
                runCallback();
            }
        }
        // Runs before the active check, so an inactive actor can count down and come back.
        updateRespawn();
        if (!active) {
            return;
        }
        // A startWait ends once the walk branch has drained delay to 0.
        if (declaredWaiting) {
            if (delay == 0) {
                setAction(-1);
                declaredWaiting = false;
                nextDirection = facing;
                runCallback();
            }
        } else if (scripted) {
            moveAlongPath();
        }
        handleInput();
        // Every actor except the controlled one runs its AI against the controlled actor's body
        // centre.
        if (slot != GameView.currentActor) {
            aiTick(GameView.actors[GameView.currentActor].posX + GameView.actors[GameView.currentActor].width / 2,
                    GameView.actors[GameView.currentActor].posY - GameView.actors[GameView.currentActor].height / 2);
        }
        updateAttackPower();
        updateEffects();
        updateState();
        if (GMIDlet.frameCount % 50 == 0) {
            // mpRegen is added once every 50 frames, capped at maxMp.
            mp = (short) Math.min(maxMp, mp + mpRegen);
        }
    }

    /**
     * Starts a player skill after checks. HP must exceed the skill's HP cost, which is then paid,
     * and MP must cover manaCosts at that level; a failed check shows a message instead.
     */
    public void castSkill(int skill, int skillLevelValue) {
        // pressing an active buff skill again switches it off instead of casting
        boolean toggledOff = skill == 6 && statusEffects[0][0] != 0 || skill == 7 && statusEffects[1][0] != 0;
        // Both buffs are cleared on every call, so casting one buff skill switches the other off.
        statusEffects[0][0] = 0;
        statusEffects[1][0] = 0;
        if (toggledOff) {
            return;
        }
        if (hp <= GameView.skills[skill].cost) {
            MainCanvas.startText(new String[]{"生命值过低！"});
        } else if (mp < GameView.skills[skill].manaCosts[skillLevelValue]) {
            MainCanvas.startText(new String[]{"法力不足！"});
        } else {
            hp -= GameView.skills[skill].cost;
            mp -= GameView.skills[skill].manaCosts[skillLevelValue] * 0;
            gauge -= GameView.skills[skill].gaugeUse * 0;
            skillId = skill;
            skillLevel = skillLevelValue;
            castFrame = 0;
        }
    }

    /**
     * Refreshes attackTotal and, while a skill runs, applies that skill's per-tick effects at its
     * level.
     */
    public void updateAttackPower() {
        attackTotal = (short) getAttack();
        if (skillId < 0) {
            return;
        }
        GameView.skills[skillId].applyEffects(this, skillLevel);
    }

    /**
     * Steers toward the current waypoint, fixing x before y, each within reach pixels. On arrival
     * it recurses to the next point in the same tick; after the last point it stands, clears
     * scripted and fires the callback. It only sets direction; the walk or fly action from setPath
     * does the moving.
     */
    public void moveAlongPath() {
        short targetX = waypoints[waypointIndex][0];
        short targetY = waypoints[waypointIndex][1];
        if (posX < targetX - reach) {
            setDirection(1);
        } else if (posX > targetX + reach) {
            setDirection(3);
        } else if (posY < targetY - reach) {
            setDirection(2);
        } else if (posY > targetY + reach) {
            setDirection(0);
        } else if (++waypointIndex >= waypoints.length) {
            setAction(-1);
            scripted = false;
            runCallback();
        } else {
            moveAlongPath();
        }
    }

    /**
     * Counts respawnTimer down from RECOVER_FRAMES. While it is 11 to 6, an animated image is
     * drawn at the spawn point. At 5 a spawn effect is scheduled. At 0 the actor is restored at
     * home with full HP, cleared statuses and standing.
     */
    void updateRespawn() {
        if (!respawnEnabled) {
            return;
        }
        if (respawnTimer > 0) {
            respawnTimer--;
            if (respawnTimer >= 6 && respawnTimer <= 11) {
                Painter.drawImageCell(11, 81, homeX + 8, homeY - 8, 3, 1, GMIDlet.frameCount % 3, 0, (byte) 4, (byte) 0, 2);
            }
            switch (respawnTimer) {
                case 0:
                    posX = homeX;
                    posY = homeY;
                    for (int i = 0; i < statusEffects.length; i++) {
                        statusEffects[i][0] = 0;
                    }
                    setAction(-1);
                    frameIndex = 0;
                    frameTimer = 0;
                    hp = maxHp;
                    active = true;
                    break;
                case 5:
                    ScheduleManager.scheduleOnce(homeX + 8, homeY, 31, flipX, 1000 + homeY);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Advances the action state machine one tick. Offsets and the screen anchor start from 0, then
     * pending stops and queued action and direction changes are committed. Each action's branch
     * picks the animation for facing (right uses the mirrored side animation), advances frames,
     * may move the actor and decides when the action ends.
     */
    public void updateState() {
        frameOffsetX = 0;
        frameOffsetY = 0;
        screenX = 0;
        screenY = 0;
        // A key release lands a hovering actor from flying-move, or stops a walking one, before the
        // action switch.
        if (stopPending && !scripted && !declaredWaiting) {
            switch (actionState) {
                case -5:
                    setAction(-6);
                    stopPending = false;
                    frameIndex = 0;
                    break;
                case -2:
                    setAction(-1);
                    stopPending = false;
                    frameIndex = 0;
                    break;
                default:
                    break;
            }
        }
        // A new action restarts its animation from the first frame.
        if (actionState != nextAction) {
            actionState = nextAction;
            frameTimer = 0;
            frameIndex = 0;
        }
        if (direction != nextDirection) {
            direction = nextDirection;
            frameTimer = 0;
            frameIndex = 0;
        }
        facing = baseDirection;
        animRateCopy = animRate;
        // Recomputed every tick, so setStepRate takes effect at once.
        reach = MapView.tileWidth / animRateCopy;
        switch (actionState) {
            // Teleport. At frame 1 the actor leaves effects and is parked off-map at (-100, -100).
            // At frame 3 it picks a point 20 pixels left, right, above or below the controlled
            // actor and marks it. At frame 5 it lands there. Each check runs on every tick its
            // frame is held.
            case -15:
                switch (facing) {
                    case 0:
                        applyFrame((byte) 36, false, frameIndex);
                        break;
                    case 1:
                        applyFrame((byte) 37, true, frameIndex);
                        break;
                    case 2:
                        applyFrame((byte) 35, false, frameIndex);
                        break;
                    case 3:
                        applyFrame((byte) 37, false, frameIndex);
                        break;
                    default:
                        break;
                }
                if (frameIndex == 1) {
                    ScheduleManager.scheduleOnce(posX + width / 2, posY, 37, 0, 2000);
                    ScheduleManager.scheduleOnce(posX + width / 2, posY - 10, 35, 0, 2000);
                    posX = -100;
                    posY = -100;
                }
                if (frameIndex == 3) {
                    int shift = Painter.random(100) > 50 ? 20 : -20;
                    int shiftX = 0;
                    int shiftY = 0;
                    if (Painter.random(100) > 50) {
                        shiftX = shift;
                    } else {
                        shiftY = shift;
                    }
                    pendingX = GameView.actors[GameView.currentActor].posX + shiftX;
                    pendingY = GameView.actors[GameView.currentActor].posY + shiftY;
                    ScheduleManager.scheduleOnce(pendingX + width / 2, pendingY, 34, 0, 2000);
                }
                if (frameIndex == 5) {
                    posX = pendingX;
                    posY = pendingY;
                    pendingX = 0;
                    pendingY = 0;
                }
                // The short-circuit advances frameIndex only when the timer expires; after the
                // last frame the actor stands.
                if (--frameTimer <= 0 && ++frameIndex >= frameTotal) {
                    frameIndex = 0;
                    frameTimer = 0;
                    nextAction = -1;
                }
                break;
            // Skill C. frameIndex is never advanced here, so only frame 0 plays. Each time its
            // timer runs out, the frame restarts and a forced command's callback fires; the action
            // itself is not changed in this branch.
            case -14:
                switch (facing) {
                    case 0:
                        applyFrame((byte) 28, false, frameIndex);
                        break;
                    case 1:
                        applyFrame((byte) 29, true, frameIndex);
                        break;
                    case 2:
                        applyFrame((byte) 27, false, frameIndex);
                        break;
                    case 3:
                        applyFrame((byte) 29, false, frameIndex);
                        break;
                    default:
                        break;
                }
                if (--frameTimer <= 0) {
                    frameIndex = 0;
                    frameTimer = 0;
                    if (forceCommand) {
                        runCallback();
                        forceCommand = false;
                    }
                }
                break;
            // Skill B plays once, then the actor stands. Clearing stopPending keeps a key release
            // made during the skill from stopping a later walk.
            case -13:
                switch (facing) {
                    case 0:
                        applyFrame((byte) 25, false, frameIndex);
                        break;
                    case 1:
                        applyFrame((byte) 26, true, frameIndex);
                        break;
                    case 2:
                        applyFrame((byte) 24, false, frameIndex);
                        break;
                    case 3:
                        applyFrame((byte) 26, false, frameIndex);
                        break;
                    default:
                        break;
                }
                stopPending = false;
                if (--frameTimer <= 0 && ++frameIndex >= frameTotal) {
                    frameIndex = 0;
                    frameTimer = 0;
                    setAction(-1);
                }
                break;
            // Skill A, handled the same way as skill B.
            case -12:
                switch (facing) {
                    case 0:
                        applyFrame((byte) 22, false, frameIndex);
                        break;
                    case 1:
                        applyFrame((byte) 23, true, frameIndex);
                        break;
                    case 2:
                        applyFrame((byte) 21, false, frameIndex);
                        break;
                    case 3:
                        applyFrame((byte) 23, false, frameIndex);
                        break;
                    default:
                        break;
                }
                stopPending = false;
                if (--frameTimer <= 0 && ++frameIndex >= frameTotal) {
                    frameIndex = 0;
                    frameTimer = 0;
                    setAction(-1);
                }
                break;
            // Special plays once, then the actor stands and any forced command's callback fires.
            case -10:
                switch (facing) {
                    case 0:
                        applyFrame((byte) 19, false, frameIndex);
                        break;
                    case 1:
                        applyFrame((byte) 20, true, frameIndex);
                        break;
                    case 2:
                        applyFrame((byte) 18, false, frameIndex);
                        break;
                    case 3:
                        applyFrame((byte) 20, false, frameIndex);
                        break;
                    default:
                        break;
                }
                stopPending = false;
                if (--frameTimer <= 0 && ++frameIndex >= frameTotal) {
                    frameIndex = 0;
                    setAction(-1);
                    if (forceCommand) {
                        runCallback();
                        forceCommand = false;
                    }
                }
                break;
            // Dash. It always shows frame 0. Each time the timer runs out, the actor moves 15
            // pixels with collision; after 8 moves (120 pixels when unblocked) it stands. charId
            // 16 dashing down turns and dashes up; any other charId 16 dash ends facing down.
            case -9:
                switch (facing) {
                    case 0:
                        applyFrame((byte) 16, false, 0);
                        break;
                    case 1:
                        applyFrame((byte) 17, true, 0);
                        break;
                    case 2:
                        applyFrame((byte) 15, false, 0);
                        break;
                    case 3:
                        applyFrame((byte) 17, false, 0);
                        break;
                    default:
                        break;
                }
                if (--frameTimer <= 0) {
                    moveX = direction == 1 ? 1 : direction == 3 ? -1 : 0;
                    moveY = direction == 2 ? 1 : direction == 0 ? -1 : 0;
                    moveWithCheck(moveX * 15, moveY * 15);
                    if (++frameIndex >= 8) {
                        frameIndex = 0;
                        frameTimer = 0;
                        if (charId == 16) {
                            if (direction == 2) {
                                setDirection(0);
                                setAction(-9);
                                break;
                            }
                            setDirection(2);
                            setAction(-1);
                            break;
                        }
                        setAction(-1);
                    }
                }
                break;
            // Hurt. The actor shakes 2 pixels, along x when facing sideways and along y otherwise,
            // one offset per tick for 4 ticks. Then it stands, or dies if HP is 0 or less.
            // frameIndex must enter at 0–3, which takeHit ensures.
            case -8:
                {
                    switch (facing) {
                        case 0:
                            applyFrame((byte) 1, false, 0);
                            break;
                        case 1:
                            applyFrame((byte) 2, true, 0);
                            break;
                        case 2:
                            applyFrame((byte) 0, false, 0);
                            break;
                        case 3:
                            applyFrame((byte) 2, false, 0);
                            break;
                        default:
                            break;
                    }
                    stopPending = false;
                    byte[] shake = {-2, 2, -2, 2};
                    if (facing == 3 | facing == 1) {
                        frameOffsetX = shake[frameIndex];
                    } else {
                        frameOffsetY = shake[frameIndex];
                    }
                    if (++frameIndex >= shake.length) {
                        frameIndex = 0;
                        frameTimer = 0;
                        if (hp > 0) {
                            setAction(-1);
                            break;
                        }
                        die();
                    }
                    break;
                }
            // Hop. The sprite is lifted by 10, 15, 10 and then 0 pixels over 4 ticks; then the
            // actor stands and any forced command's callback fires.
            case -7:
                {
                    switch (facing) {
                        case 0:
                            applyFrame((byte) 1, false, 0);
                            break;
                        case 1:
                            applyFrame((byte) 2, true, 0);
                            break;
                        case 2:
                            applyFrame((byte) 0, false, 0);
                            break;
                        case 3:
                            applyFrame((byte) 2, false, 0);
                            break;
                        default:
                            break;
                    }
                    byte[] hop = {-10, -15, -10, 0};
                    frameOffsetY = hop[frameIndex];
                    if (++frameIndex >= hop.length) {
                        frameIndex = 0;
                        frameTimer = 0;
                        setAction(-1);
                        if (forceCommand) {
                            runCallback();
                            forceCommand = false;
                        }
                    }
                    break;
                }
            // Hover loops its animation in place; only the clamp below touches the position.
            case -6:
                switch (facing) {
                    case 0:
                        applyFrame((byte) 13, false, frameIndex);
                        break;
                    case 1:
                        applyFrame((byte) 14, true, frameIndex);
                        break;
                    case 2:
                        applyFrame((byte) 12, false, frameIndex);
                        break;
                    case 3:
                        applyFrame((byte) 14, false, frameIndex);
                        break;
                    default:
                        break;
                }
                // A hovering actor is clamped to the map. y has a floor of 10, and the max is
                // mapPixelHeight because posY is the foot line.
                posX = Math.max(0, posX);
                posX = Math.min(posX, MapView.mapPixelWidth - width);
                posY = Math.max(10, posY);
                posY = Math.min(posY, MapView.mapPixelHeight);
                if (--frameTimer <= 0 && ++frameIndex >= frameTotal) {
                    frameIndex = 0;
                    frameTimer = 0;
                }
                break;
            // Fly-move covers 10 pixels a tick with no collision test, only the map clamp.
            case -5:
                switch (facing) {
                    case 0:
                        applyFrame((byte) 13, false, frameIndex);
                        break;
                    case 1:
                        applyFrame((byte) 14, true, frameIndex);
                        break;
                    case 2:
                        applyFrame((byte) 12, false, frameIndex);
                        break;
                    case 3:
                        applyFrame((byte) 14, false, frameIndex);
                        break;
                    default:
                        break;
                }
                moveX = direction == 1 ? 1 : direction == 3 ? -1 : 0;
                moveY = direction == 2 ? 1 : direction == 0 ? -1 : 0;
                posX += 10 * moveX;
                posY += 10 * moveY;
                posX = Math.max(0, posX);
                posX = Math.min(posX, MapView.mapPixelWidth - width);
                posY = Math.max(10, posY);
                posY = Math.min(posY, MapView.mapPixelHeight);
                if (--frameTimer <= 0 && ++frameIndex >= frameTotal) {
                    frameIndex = 0;
                    frameTimer = 0;
                }
                break;
            // Fallen loops its animation until another action is set.
            case -4:
                switch (facing) {
                    case 0:
                        applyFrame((byte) 10, false, frameIndex);
                        break;
                    case 1:
                        applyFrame((byte) 11, true, frameIndex);
                        break;
                    case 2:
                        applyFrame((byte) 9, false, frameIndex);
                        break;
                    case 3:
                        applyFrame((byte) 11, false, frameIndex);
                        break;
                    default:
                        break;
                }
                if (--frameTimer <= 0 && ++frameIndex >= frameTotal) {
                    frameIndex = 0;
                    frameTimer = 0;
                }
                break;
            // Attack. blastX/blastY place the set-tier blast 48 pixels ahead of the actor.
            case -3:
                {
                    int blastX = 0;
                    int blastY = 0;
                    switch (facing) {
                        case 0:
                            applyFrame(setTier == 0 ? (byte) 7 : (byte) 31, false, frameIndex);
                            blastY = -48;
                            break;
                        case 1:
                            applyFrame(setTier == 0 ? (byte) 8 : (byte) 32, true, frameIndex);
                            blastX = 48;
                            break;
                        case 2:
                            applyFrame(setTier == 0 ? (byte) 6 : (byte) 30, false, frameIndex);
                            blastY = 48;
                            break;
                        case 3:
                            applyFrame(setTier == 0 ? (byte) 8 : (byte) 32, false, frameIndex);
                            blastX = -48;
                            break;
                        default:
                            break;
                    }
                    // Set attacks schedule an effect 80 pixels above the actor at frame 12. At
                    // frame 15 they queue a blast chosen by tier ({2, 1, 0} for tiers 1–3). Both
                    // happen on every tick those frames are held.
                    if (setTier > 0) {
                        if (frameIndex == 12) {
                            ScheduleManager.queueSchedule(posX + width / 2, posY - 80, 52, 0, 2000, 1, -1, 1, 0);
                        } else if (frameIndex == 15) {
                            byte[] blastIds = {2, 1, 0};
                            ScheduleManager.queueScript(posX + blastX + width / 2, posY + blastY, blastIds[setTier - 1], 0, 1000 + posY + blastY);
                            GameView.shockFrames = 2;
                        }
                    }
                    stopPending = false;
                    // On each frame advance, finishAttack decides whether to stand. At the wrap,
                    // commandDone is forced so that it decides, and any forced command's callback
                    // fires.
                    if (--frameTimer <= 0) {
                        if (++frameIndex >= frameTotal) {
                            frameIndex = 0;
                            commandDone = true;
                            if (forceCommand) {
                                runCallback();
                                forceCommand = false;
                            }
                        }
                        finishAttack();
                    }
                    break;
                }
            // Walk. Each time the frame timer runs out, the actor moves reach pixels with
            // collision and corner sliding. delay, used by startWait, drains by one per tick.
            case -2:
                switch (facing) {
                    case 0:
                        applyFrame((byte) 4, false, frameIndex);
                        break;
                    case 1:
                        applyFrame((byte) 5, true, frameIndex);
                        break;
                    case 2:
                        applyFrame((byte) 3, false, frameIndex);
                        break;
                    case 3:
                        applyFrame((byte) 5, false, frameIndex);
                        break;
                    default:
                        break;
                }
                if (delay > 0) {
                    delay--;
                }
                if (--frameTimer <= 0) {
                    moveX = direction == 1 ? 1 : direction == 3 ? -1 : 0;
                    moveY = direction == 2 ? 1 : direction == 0 ? -1 : 0;
                    moveWithCheck(moveX * reach, moveY * reach);
                    if (++frameIndex >= frameTotal) {
                        frameIndex = 0;
                        frameTimer = 0;
                    }
                }
                break;
            // Stand loops its animation; a forceWait countdown ends here and fires the callback.
            case -1:
                switch (facing) {
                    case 0:
                        applyFrame((byte) 1, false, frameIndex);
                        break;
                    case 1:
                        applyFrame((byte) 2, true, frameIndex);
                        break;
                    case 2:
                        applyFrame((byte) 0, false, frameIndex);
                        break;
                    case 3:
                        applyFrame((byte) 2, false, frameIndex);
                        break;
                    default:
                        break;
                }
                stopPending = false;
                if (--frameTimer <= 0 && ++frameIndex >= frameTotal) {
                    frameIndex = 0;
                    frameTimer = 0;
                }
                if (forceCountdown > 0 && --forceCountdown == 0) {
                    forceCommand = false;
                    runCallback();
                }
                break;
            // Non-negative actions play that animation index directly, mirrored when facing right.
            // At the end, a one-frame animation holds its frame, charId 23's animation 10 and any
            // animation 33 loop, and every other returns to standing.
            default:
                applyFrame(actionState, facing == 1, frameIndex);
                if (--frameTimer <= 0 && ++frameIndex >= frameTotal) {
                    if (frameTotal == 1) {
                        frameIndex = frameTotal - 1;
                    } else if (charId == 23 && actionState == 10 || actionState == 33) {
                        frameIndex = 0;
                    } else {
                        frameIndex = 0;
                        setAction(-1);
                    }
                    frameTimer = 0;
                    if (forceCommand) {
                        runCallback();
                        forceCommand = false;
                    }
                }
                break;
        }
        // Adds the body centre and shake offsets to the negated frame origin already in
        // screenX/screenY.
        screenX += posX + width / 2 + frameOffsetX;
        screenY += posY - height / 2 + frameOffsetY;
    }

    public void checkTarget() {
        if (targetIndex < 0) {
            return;
        }
    }

    /**
     * Handles HP reaching 0. A non-hero actor is deactivated, drops items, may grant a skill
     * reward, pays EXP to the controlled actor, updates achievements and may start respawning. The
     * hero either falls and opens scene entry 6 (flags[44] set) or is fully healed. EventList is
     * notified in every case.
     */
    public void die() {
        boolean isBoss = false;
        byte[] bossIds = {16, 17, 19, 20, 21, 22, 23, 38};
        for (int i = 0; i < bossIds.length; i++) {
            // A listed charId counts as a boss only when its class formula's [1] is 0; that same
            // field being non-zero is what lets an actor respawn.
            if (bossIds[i] == charId && PakLoader.formulas[classId][1] == 0) {
                isBoss = true;
            }
        }
        if (charId != 0) {
            active = false;
            setAction(-1);
            hpBarTimer = 0;
            dropItems();
            prepareSkill();
            Fighter leader = GameView.actors[GameView.currentActor];
            int reward = GameView.singleMonsterExp(level);
            // Combo bonus percent: 100 plus killCombo/5 rounded up, capped at 200. killCombo 46
            // gives 110; 496 or more gives 200.
            int comboBonus = Math.min(100 + (GameView.killCombo + 4) / 5, 200);
            if (classId >= 20 && classId <= 28) {
                reward *= 5;
            } else if (classId >= 41 && classId <= 50) {
                reward *= 2;
            } else if (classId >= 29 && classId <= 40 || classId >= 60) {
                reward = exp;
            }
            // Example: singleMonsterExp 40 and class 22 (×5) give 200; a 110% combo gives 220;
            // this doubles to 440 when sentCount[1] is 0.
            int gained = reward * comboBonus / 100;
            if (SmsPaymentScreen.sentCount[1] == 0) {
                gained *= 2;
            }
            // EXP is stored times 100, so 5 reward points add 500.
            leader.exp += gained * 100;
            leader.levelUp();
            ScheduleManager.queueSchedule(posX + width / 2, posY, 16, 0, 2000, 1, -1, 2, 0);
            if (Config.flags[2] == 1) {
                Achievement.enemyKills++;
            }
            for (int i = 9; i <= 13; i++) {
                Achievement.tryComplete(2, i);
            }
            // A boss kill sets GameView.flags 0 through 4.
            if (isBoss) {
                for (int i = 0; i <= 4; i++) {
                    GameView.flags[i] = true;
                }
            }
            // Respawn needs formulas[classId][1] non-zero, a charId other than 14, and a class
            // outside 20–28.
            if (PakLoader.formulas[classId][1] != 0 && charId != 14 && (classId < 20 || classId > 28)) {
                respawnTimer = RECOVER_FRAMES;
            }
        } else if (Config.flags[44] == 1) {
            setAction(-4);
            MainCanvas.instance.scene.selectEntry(6);
        } else {
            hp = maxHp;
            mp = maxMp;
            MainCanvas.startText(new String[]{"自动复活！"});
        }
        EventList.onEvent(GameView.scriptId, charId);
    }

    /**
     * Rolls each drop row independently, with the chance out of 1000 scaled by the hero's
     * dropBonus. For example, 50 with a bonus of 20 becomes 60, about 6%. A success adds a pickup
     * within 20 pixels of the actor.
     */
    void dropItems() {
        if (drops == null) {
            return;
        }
        for (int i = 0; i < drops.length; i++) {
            short chance = drops[i][1];
            int scaledChance = chance * (GameView.actors[0].dropBonus + 100) / 100;
            if (Painter.randomBetween(0, 999) < scaledChance) {
                short dropX = (short) (posX + Painter.randomBetween(-20, 20));
                short dropY = (short) (posY + Painter.randomBetween(-20, 20));
                GameView.pickups.addElement(new short[]{dropX, dropY, drops[i][0], 200, -4});
            }
        }
    }

    /**
     * Percent roll boosted by the hero's dropBonus. For example, 50 with no bonus tests a 0–999
     * roll against 500.
     */
    static boolean rollChance(int percent) {
        return Painter.randomBetween(0, 999) < percent * 10 * (100 + GameView.actors[0].dropBonus) / 100;
    }

    /**
     * May pick a skill reward when this actor dies. It runs only when no reward is pending and
     * either Config.flags[7] is set or this slot is pendingSlot; that slot skips the random roll.
     */
    void prepareSkill() {
        if (pendingSkill < 0 && (Config.flags[7] != 0 || pendingSlot == slot)) {
            byte[] skillOwners = {16, 17, 19, 20, 21, 22, 38, 42};
            byte[] passiveOwners = {8, 35, 9, 36, 15, 13, 10, 37, 40, 39, 14, 11, 41, 12};
            Fighter hero = GameView.actors[0];
            // Active rewards: the index of charId in skillOwners is the skillTable row, charId 16
            // also needs flags[6], and the hero's level in that row must be under 2. Bosses roll
            // 50% and other actors 1%.
            for (int i = 0; i < skillOwners.length; i++) {
                if (skillOwners[i] == charId && (Config.flags[6] != 0 || charId != 16)) {
                    boolean lucky = PakLoader.formulas[classId][1] == 0 ? rollChance(50) : rollChance(1);
                    if (hero.skillTable[i][1] < 2 && (slot == pendingSlot || lucky)) {
                        pendingSkillKind = 0;
                        pendingSkill = (short) i;
                        pendingSlot = -1;
                        break;
                    }
                }
            }
            // The passive loop runs even after an active reward was picked in this call, and if
            // its roll succeeds it replaces that reward.
            for (int i = 0; i < passiveOwners.length; i++) {
                if (passiveOwners[i] == charId && hero.passiveTable[i][1] < 2 && (slot == pendingSlot || rollChance(1))) {
                    pendingSkillKind = 1;
                    pendingSkill = (short) i;
                    pendingSlot = -1;
                    break;
                }
            }
            // A picked reward starts MainCanvas text mode 6 at the actor's position.
            if (pendingSkill >= 0) {
                MainCanvas.eventStep = 0;
                MainCanvas.eventX = posX;
                MainCanvas.eventY = posY;
                MainCanvas.textMode = 6;
            }
            return;
        }
    }

    /**
     * Simple movement AI. Type 1 wanders: every 20–40 ticks it turns to a random heading or
     * reverses (direction ^ 2 swaps 0 with 2 and 1 with 3), then walks 8 ticks through startWait.
     * Type 2 patrols the waypoints in a loop.
     */
    void runAi(int type) {
        switch (type) {
            case 1:
                if (--aiDecisionTimer <= 0) {
                    if (wanderRandom) {
                        setDirection(Painter.random(new byte[]{0, 2, 3, 1}.length - 1));
                        startWait(false, 8);
                        wanderRandom = false;
                    } else {
                        setDirection(direction ^ 2);
                        startWait(false, 8);
                        wanderRandom = true;
                    }
                    aiDecisionTimer = (byte) Painter.randomBetween(20, 40);
                }
                break;
            case 2:
                {
                    // At a waypoint the actor stops for one tick, standing or hovering, and
                    // targets the next point, wrapping to 0. Otherwise it keeps walking or flying,
                    // resuming from a stand or hover.
                    short targetX = waypoints[waypointIndex][0];
                    short targetY = waypoints[waypointIndex][1];
                    if (posX < targetX - reach) {
                        setDirection(1);
                    } else if (posX > targetX + reach) {
                        setDirection(3);
                    } else if (posY < targetY - reach) {
                        setDirection(2);
                    } else if (posY > targetY + reach) {
                        setDirection(0);
                    } else {
                        if (actionState == -5) {
                            setAction(-6);
                        } else {
                            setAction(-1);
                        }
                        waypointIndex = (byte) ((waypointIndex + 1) % waypoints.length);
                    }
                    if (actionState == -2 || actionState == -5) {
                        break;
                    }
                    if (actionState == -6) {
                        setAction(-5);
                        break;
                    }
                    setAction(-2);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Spends EXP on levels up to 60, one expNeeded at a time. At level 5 with 1200 EXP, expNeeded
     * 500 and levelExp(6) 800, it reaches level 6 with 700 left. On any gain it rebuilds stats
     * while keeping the EXP that recalc would overwrite, refills HP and MP, and starts the
     * level-up animation.
     */
    public void levelUp() {
        // At the cap, all EXP is discarded.
        if (level >= 60) {
            this.exp = 0;
            return;
        }
        boolean leveled = false;
        while (level < 60 && this.exp >= expNeeded) {
            level++;
            this.exp -= expNeeded;
            expNeeded = GameView.levelExp(level);
            leveled = true;
        }
        if (leveled) {
            int keptExp = this.exp;
            recalc();
            this.exp = keptExp;
            hp = maxHp;
            mp = maxMp;
            levelUpTimer = 0;
            for (int i = 0; i < 7; i++) {
                Achievement.tryComplete(0, i);
            }
            return;
        }
    }

    /**
     * Draws the level-up effect and an image rising 3 pixels per tick for 12 ticks, then returns
     * the timer to -1.
     */
    public void drawLevelUp() {
        if (levelUpTimer < 0) {
            return;
        }
        ScheduleManager.dispatchEffect(3, 20, levelUpTimer / 2, 0, posX + 8, posY, 3000, PakLoader.effectClips[20], PakLoader.effectFrames[20], PakLoader.effectMotions[20][0]);
        Painter.drawImage(11, 77, posX + 8, posY - 16 - levelUpTimer * 3, (byte) 5, (byte) 0, 3000);
        if (++levelUpTimer >= 12) {
            levelUpTimer = -1;
        }
    }

    /**
     * Draws the actor when it is active, has a sprite and is not on a hidden frame. It draws the
     * overlay effect, shadow, body, charId-specific effects, status icons, emote, task mark and HP
     * bar.
     */
    public void render() {
        if (active && this.charId != -1 && !frameHidden) {
            short[] layers = {2, (short) (1000 + posY), 2000, 2998, 3002};
            // drawLayer picks the draw depth from layers. Index 1 sorts by posY so lower actors draw
            // in front.
            short depth = layers[drawLayer];
            short spriteId = this.charId;
            if (this.charId >= 35 && this.charId <= 41) {
                // charIds 35–41 reuse the images of sprites 8, 9, 10, 11, 17, 19 and 21.
                spriteId = (new byte[]{8, 9, 10, 11, 17, 19, 21})[this.charId - 35];
            }
            if (fxId != -1) {
                short fxDepth = fxLayer == 1 ? (short) (layers[fxLayer] + fxOffsetY) : layers[fxLayer];
                ScheduleManager.dispatchEffect(3, fxId, GMIDlet.frameCount / fxSpeed, 0, posX + width / 2 + fxOffsetX, posY + fxOffsetY, fxDepth, PakLoader.effectClips[fxId], PakLoader.effectFrames[fxId], PakLoader.effectMotions[fxId][fxFrame]);
            }
            // The hero's shadow alternates between two ellipse sizes every 2 frames. Other charIds
            // get a panel sized by their width, or a fixed 25×9 or 37×12 panel; charIds 16 and 18
            // get none.
            if (showShadow) {
                if (this.charId == 0) {
                    if (GMIDlet.frameCount / 2 % 2 == 0) {
                        Painter.drawArc(posX + 7 - 11, posY - 8 - 6, 22, 11, 0, 360, true, (byte) 0, 2164768, 2);
                    } else {
                        Painter.drawArc(posX + 7 - 9, posY - 8 - 5, 18, 9, 0, 360, true, (byte) 0, 2164768, 2);
                    }
                } else if (this.charId >= 1 && this.charId <= 7 || this.charId >= 24 && this.charId <= 31 || this.charId == 57
                        || this.charId == 58) {
                    GameView.drawPanel(posX + width / 2, posY - height / 2 - 2, width, width / 2, 0, 2);
                } else if (this.charId != 19 && this.charId != 21 && this.charId != 23 && this.charId != 38) {
                    if (this.charId != 16 && this.charId != 18) {
                        GameView.drawPanel(posX + width / 2, posY - height / 2 - 2, 25, 9, 0, 2);
                    }
                } else {
                    GameView.drawPanel(posX + width / 2, posY - height / 2 - 2, 37, 12, 0, 2);
                }
            }
            switch (this.charId) {
                case 0:
                    // While actors are frozen, the hero draws at depth 4999, above everything
                    // sorted by posY.
                    if (GameView.actorsFrozen) {
                        drawHeroParts(4999);
                    } else {
                        drawHeroParts(depth);
                    }
                    if (allEquipped) {
                        drawEffects(depth);
                    }
                    drawLevelUp();
                    break;
                default:
                    // Classes 20–28 get effect 47 at depth 2, under the sprite.
                    if (classId >= 20 && classId <= 28) {
                        ScheduleManager.dispatchEffect(3, 47, GMIDlet.frameCount, flipX, posX + width / 2, posY - height / 2 - 2, 2, PakLoader.effectClips[47], PakLoader.effectFrames[47],
                                PakLoader.effectMotions[47][0]);
                    }
                    // Sprite 53 is drawn from image bank 3 index 5 instead of bank 10. With no
                    // image, the method returns before the icons, emote and HP bar.
                    if (Painter.getImage(10, spriteId) == null && spriteId != 53) {
                        return;
                    }
                    // Without clips, the whole image is drawn: centred on the body without
                    // motions, at the animated anchor with them. With clips but no frames, a
                    // single clip is cut out. With both, drawFrame composes the frame.
                    if (PakLoader.spriteClips[this.charId] == null) {
                        if (PakLoader.spriteMotions[this.charId] == null) {
                            if (spriteId != 53) {
                                Painter.drawImage(10, spriteId, posX + width / 2 - Painter.getImage(10, spriteId).getWidth() / 2, posY - height / 2, (byte) 2,
                                        (byte) 0, depth);
                                break;
                            }
                            Painter.drawImage(3, 5, posX + width / 2 - Painter.getImage(3, 5).getWidth() / 2, posY - height / 2, (byte) 2, (byte) 0, depth);
                            break;
                        }
                        if (spriteId != 53) {
                            Painter.drawImage(10, spriteId, screenX, screenY, (byte) 2, (byte) 0, depth);
                            break;
                        }
                        Painter.drawImage(3, 5, screenX, screenY, (byte) 2, (byte) 0, depth);
                        break;
                    }
                    if (PakLoader.spriteFrames[this.charId] == null) {
                        if (spriteId != 53) {
                            Painter.drawImageRegion(10, spriteId, screenX, screenY, PakLoader.spriteClips[this.charId][spriteFrame], (byte) 2, flipX == 0 ? (byte) 0 : (byte) 1, depth);
                            break;
                        }
                        Painter.drawImageRegion(3, 5, screenX, screenY, PakLoader.spriteClips[this.charId][spriteFrame], (byte) 2, flipX == 0 ? (byte) 0 : (byte) 1, depth);
                        break;
                    }
                    if (spriteId != 53) {
                        Painter.drawFrame(10, spriteId, PakLoader.spriteFrames[this.charId], PakLoader.spriteClips[this.charId], screenX, screenY, spriteFrame, flipX, (byte) 2, depth);
                        break;
                    }
                    Painter.drawFrame(3, 5, PakLoader.spriteFrames[this.charId], PakLoader.spriteClips[this.charId], screenX, screenY, spriteFrame, flipX, (byte) 2, depth);
                    break;
            }
            if (this.charId == 33 && GMIDlet.frameCount / 2 % 10 < 5) {
                ScheduleManager.dispatchEffect(3, 64, GMIDlet.frameCount / 2, 0, posX + 8, posY - 22, depth, PakLoader.effectClips[64], PakLoader.effectFrames[64], PakLoader.effectMotions[64][0]);
            } else if (this.charId == 34) {
                ScheduleManager.dispatchEffect(3, 63, GMIDlet.frameCount / 2, 0, posX + 16, posY - 20, depth, PakLoader.effectClips[63], PakLoader.effectFrames[63], PakLoader.effectMotions[63][0]);
            }
            // A dash trail follows every dashing actor except charId 16, using motion 1 going up,
            // 2 sideways and 0 down. charId 17's trail sits 20 pixels behind it.
            if (actionState == -9 && this.charId != 16) {
                int motion = 0;
                switch (direction) {
                    case 0:
                        motion = 1;
                        break;
                    case 1:
                    case 3:
                        motion = 2;
                        break;
                    default:
                        break;
                }
                int shiftY = 0;
                int shiftX = 0;
                if (this.charId == 17) {
                    switch (direction) {
                        case 0:
                            shiftY = 20;
                            break;
                        case 1:
                            shiftX = -20;
                            break;
                        case 2:
                            shiftY = -20;
                            break;
                        case 3:
                            shiftX = 20;
                            break;
                        default:
                            break;
                    }
                }
                ScheduleManager.dispatchEffect(3, 2, GMIDlet.frameCount, flipX, posX + width / 2 + shiftX, posY + shiftY, posY + 1000, PakLoader.effectClips[2], PakLoader.effectFrames[2], PakLoader.effectMotions[2][motion]);
            }
            if (this.charId == 16 && (actionState == -1 || actionState == -2)) {
                ScheduleManager.dispatchEffect(3, 49, GMIDlet.frameCount, flipX, posX + width / 2, posY - 44, posY + 1000, PakLoader.effectClips[49], PakLoader.effectFrames[49], PakLoader.effectMotions[49][0]);
            }
            drawStatusIcons(posX, posY);
            // Tall sprites raise the emote and task mark: 15 pixels for charIds 12, 19, 21 and 38,
            // and 42 for charId 23.
            int raise = 0;
            switch (this.charId) {
                case 12:
                case 19:
                case 21:
                case 38:
                    raise = 15;
                    break;
                case 23:
                    raise = 42;
                    break;
                default:
                    break;
            }
            drawEmote(posX - 8, posY - 45 - raise, 4999);
            drawTaskMark(posX + width / 2, posY - 40 - raise, posY + 1000);
            drawHpBar(posX + width / 2, posY, posY + 1000);
            return;
        }
    }

    /**
     * For the hero, builds the five layered image ids. equips[1], [0] and [2] add their item kind
     * to 12000, 14000 and 15000, with an empty slot using kind 0; layers 1 and 4 are fixed at
     * 13000 and 16000.
     */
    void buildPartImages() {
        if (charId == 0 && equips != null) {
            partImages = new short[5];
            byte weaponKind = 0;
            if (equips[0] != null) {
                weaponKind = ((Sprite) GameView.itemOf(equips[0])).kind;
            }
            partImages[2] = (short) (14000 + weaponKind);
            byte armorKind = 0;
            if (equips[2] != null) {
                armorKind = ((Sprite) GameView.itemOf(equips[2])).kind;
            }
            partImages[3] = (short) (15000 + armorKind);
            byte headKind = 0;
            if (equips[1] != null) {
                headKind = ((Sprite) GameView.itemOf(equips[1])).kind;
            }
            partImages[0] = (short) (12000 + headKind);
            partImages[1] = 13000;
            partImages[4] = 16000;
            return;
        }
    }

    /**
     * Starts a skill with no cost or buff checks; the AI routines use it.
     */
    public void setSkill(int skill, int skillLevelValue) {
        skillId = skill;
        skillLevel = skillLevelValue;
        castFrame = 0;
    }

    /**
     * Draws the hero's layered sprite at the animated anchor, mirrored when facing right.
     */
    void drawHeroParts(int depth) {
        Painter.drawParts(partImages, PakLoader.roleFrames, PakLoader.roleClips, screenX, screenY, spriteFrame, facing == 1, (byte) 2, depth);
    }

    /**
     * Scatters all eight sparks around the actor with random ages, lifting each by age ×
     * sparkScale.
     */
    void randomizeEffects() {
        for (int i = 0; i < sparks.length; i++) {
            sparks[i][0] = (short) Painter.randomBetween(posX - 8, posX + 24);
            sparks[i][3] = (short) Painter.randomBetween(0, 15);
            sparks[i][1] = (short) (Painter.randomBetween(posY, posY - 16) - sparks[i][3] * sparkScale);
            sparks[i][2] = (short) Painter.randomBetween(0, 5);
        }
    }

    /**
     * Draws and ages each spark. It rises 2 pixels per draw, shifts x by up to 1 pixel on every
     * fourth age step and re-rolls its image on 10% of draws. It respawns near the actor once past
     * age 15 with a 20% chance, or past age 20 for certain.
     */
    void drawEffects(int depth) {
        byte[][] regions = {{0, 0, 7, 7}, {9, 0, 10, 11}, {0, 8, 9, 9}, {9, 13, 2, 2}, {12, 13, 3, 3}, {16, 13, 4, 4}};
        for (int i = 0; i < sparks.length; i++) {
            if (Painter.chance(10)) {
                sparks[i][2] = (short) Painter.randomBetween(0, 5);
            }
            Painter.drawImageRegion(11, 57, sparks[i][0], sparks[i][1], regions[sparks[i][2]], (byte) 4, (byte) 0, depth);
            sparks[i][1] -= 2;
            if (sparks[i][3] % 4 == 0) {
                sparks[i][0] += Painter.randomBetween(-1, 1);
            }
            if (++sparks[i][3] > 15 && Painter.chance(20) || sparks[i][3] > 20) {
                sparks[i][0] = (short) Painter.randomBetween(posX - 8, posX + 24);
                sparks[i][1] = (short) Painter.randomBetween(posY, posY - 16);
                sparks[i][2] = (short) Painter.randomBetween(0, 5);
                sparks[i][3] = 0;
            }
        }
    }

    /**
     * An unlisted state ranks last. taskStateOrder lists states from most to least urgent.
     */
    private int rankOf(int state) {
        for (int i = 0; i < taskStateOrder.length; i++) {
            if (state == taskStateOrder[i]) {
                return i;
            }
        }
        return taskStateOrder.length - 1;
    }

    /**
     * Returns the most urgent state among taskIds. With states 1 and 2 the ranks are 2 and 0, so 2
     * is returned; an empty list gives taskStateOrder's last entry.
     */
    private byte pickTaskState() {
        int best = taskStateOrder.length - 1;
        for (int i = 0; i < taskIds.length; i++) {
            int rank = rankOf(EventList.taskStates[taskIds[i]]);
            if (rank < best) {
                best = rank;
            }
        }
        return taskStateOrder[best];
    }

    /**
     * States 0–2 draw a 33×24 cell from a strip, offset 33 pixels per state; state 3 draws
     * nothing.
     */
    void drawTaskMark(int x, int y, int depth) {
        if (taskIds == null) {
            return;
        }
        byte icon = pickTaskState();
        switch (icon) {
            case 0:
            case 1:
            case 2:
                Painter.drawImageRegion(9, 8, x - 17, y, 33 * icon, 0, 33, 24, (byte) 2, (byte) 0, depth);
                break;
            default:
                break;
        }
    }

    /**
     * Starts FRAME_SEQ row emoteId from its first entry; drawEmote plays it.
     */
    public void startEmote(int emoteId) {
        this.emoteId = emoteId;
        emoteFrame = 0;
    }

    /**
     * Advances one entry per draw call rather than per tick, then clears the emote and fires the
     * callback.
     */
    public void drawEmote(int x, int y, int depth) {
        if (emoteId == -1) {
            return;
        }
        Painter.drawFrame(18, 0, PakLoader.faceFrames[0], PakLoader.faceClips[0], x, y, FRAME_SEQ[emoteId][emoteFrame], 0, (byte) 2, depth);
        emoteFrame++;
        if (emoteFrame >= FRAME_SEQ[emoteId].length) {
            emoteFrame = 0;
            emoteId = -1;
            runCallback();
        }
    }

    /**
     * The fill width is 28 × hp / maxHp, so 50 of 200 HP gives 7 pixels. maxHp must be non-zero.
     */
    public void drawHpBar(int x, int y, int depth) {
        if (hpBarTimer == 0) {
            return;
        }
        hpBarTimer--;
        Painter.drawRect(x - 14, y - 1, 28 * hp / maxHp, 2, true, (byte) 2, 16711680, depth);
        Painter.drawRoundRect(x - 16, y, 31, 5, 6, 6, false, (byte) 2, 0, depth);
    }

    /**
     * Measures how far an edge may slide along one axis to reach a walkable cell ahead. It probes
     * steps 0 and 1 of the step vector while the side point stays walkable, stopping at the first
     * step whose ahead point is walkable. It returns the pixel gap to that cell's 16-pixel
     * boundary, or 99 when none is found. Example: stepX 16, toX 40, hit at step 0 and fromX 23
     * give 32 - 24 = 8.
     */
    int gapTo(int fromX, int fromY, int toX, int toY, int stepX, int stepY) {
        int hitStep = -1;
        for (int step = 0; step < 2 && isWalkable(fromX + stepX * step, fromY + stepY * step); step++) {
            if (isWalkable(toX + stepX * step, toY + stepY * step)) {
                hitStep = step;
                break;
            }
        }
        if (hitStep == -1) {
            return 99;
        }
        if (stepX < 0) {
            return fromX - ((toX + stepX * hitStep) / 16 * 16 + 16);
        }
        if (stepX > 0) {
            return (toX + stepX * hitStep) / 16 * 16 - (fromX + 1);
        }
        if (stepY < 0) {
            return fromY - ((toY + stepY * hitStep) / 16 * 16 + 16);
        }
        if (stepY > 0) {
            return (toY + stepY * hitStep) / 16 * 16 - fromY - 1;
        }
        return 0;
    }

    // slides the actor sideways around a corner it bumped into
    void slideAround(int dir) {
        // Moving up or down tests the left and right edges; moving sideways tests the top and
        // bottom. The actor slides toward the smaller gap by that gap plus its width or height,
        // capped at reach. Equal gaps, or neither gap positive, leave it in place.
        int dirX = dir == 1 ? 1 : dir == 3 ? -1 : 0;
        int dirY = dir == 2 ? 1 : dir == 0 ? -1 : 0;
        byte tile = MapView.tileWidth;
        int aheadX = posX + dirX * tile;
        int aheadY = posY + dirY * tile;
        switch (dir) {
            case 0:
            case 2:
                {
                    // Going up probes the top row (posY - height); going down probes the foot row
                    // (posY - 1).
                    short top = dir == 2 ? 1 : height;
                    int gapLeft = gapTo(posX, posY - top, aheadX, aheadY - top, -tile, 0);
                    int gapRight = gapTo(posX + width - 1, posY - top, aheadX + width - 1, aheadY - top, tile, 0);
                    if (gapLeft <= 0 && gapRight <= 0) {
                        break;
                    }
                    if (gapLeft < gapRight) {
                        moveBy(-Math.min(reach, gapLeft + width), 0);
                        break;
                    }
                    if (gapLeft > gapRight) {
                        moveBy(Math.min(reach, gapRight + width), 0);
                    }
                    break;
                }
            case 1:
            case 3:
                {
                    int edge = dir == 3 ? 0 : width - 1;
                    int gapDown = gapTo(posX + edge, posY - 1, aheadX + edge, aheadY - 1, 0, tile);
                    int gapUp = gapTo(posX + edge, posY - height, aheadX + edge, aheadY - height, 0, -tile);
                    if (gapDown <= 0 && gapUp <= 0) {
                        break;
                    }
                    if (gapDown < gapUp) {
                        moveBy(0, Math.min(reach, gapDown + height));
                        break;
                    }
                    if (gapDown > gapUp) {
                        moveBy(0, -Math.min(reach, gapUp + height));
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Moves with tile collision, x first and then y from the new x. A blocked axis snaps the actor
     * flush against the tile edge; if it is already flush, blocked is set. With 16-pixel tiles,
     * posX 2, width 12 and dx 4 probe x 17, which snaps to 16 and puts posX at 4. An axis with
     * zero delta still tests its current edge and can set blocked.
     */
    public void moveBy(int dx, int dy) {
        blocked = false;
        int edgeX = this.posX + (dx > 0 ? width - 1 : 0) + dx;
        // Probe row ahead: the top row minus the step when rising, the foot row plus the step
        // otherwise.
        int edgeY = this.posY + (dy < 0 ? -height : -1) + dy;
        if (isFree(edgeX, this.posY - 1) && isFree(edgeX, this.posY - height)) {
            this.posX += dx;
        } else {
            int newX = this.posX;
            if (dx < 0) {
                newX = snap(edgeX, MapView.tileWidth) + MapView.tileWidth;
            } else if (dx > 0) {
                newX = snap(edgeX, MapView.tileWidth) - width;
            }
            if (this.posX == newX) {
                blocked = true;
            } else {
                this.posX = newX;
            }
        }
        if (isFree(this.posX, edgeY) && isFree(this.posX + width - 1, edgeY)) {
            this.posY += dy;
        } else {
            int newY = this.posY;
            if (dy < 0) {
                // Rising snaps the top of the body just below the blocking tile; falling puts the
                // foot line on the tile's top edge.
                newY = snap(edgeY, MapView.tileHeight) + MapView.tileHeight + height;
            } else if (dy > 0) {
                newY = snap(edgeY, MapView.tileHeight);
            }
            if (this.posY == newY) {
                blocked = true;
            } else {
                this.posY = newY;
            }
        }
    }

    /**
     * Walk and dash movement. The hero leaves a dust effect every 4 frames at fast step rates
     * (animRateCopy 2 or less), and the controlled actor tries to slide round corners when
     * blocked.
     */
    void moveWithCheck(int dx, int dy) {
        if (charId == 0 && GMIDlet.frameCount % 4 == 0 && animRateCopy <= 2) {
            ScheduleManager.scheduleOnce(posX + width / 2, posY + height / 2, 23, flipX, posY + 1000 - 1);
        }
        moveBy(dx, dy);
        if (Config.playerControl && GameView.currentActor == slot && blocked) {
            slideAround(direction);
        }
    }

    /**
     * Rounds down to a multiple of unit for values down to -unit: snap(17, 16) is 16 and snap(-5,
     * 16) is -16.
     */
    private int snap(int value, int unit) {
        return (value + unit) / unit * unit - unit;
    }

    /**
     * A point is free when the map passes it and no other actor or map object covers it. Scripted
     * actors and charId 16 treat every point as free.
     */
    public boolean isFree(int x, int y) {
        if (!scripted && charId != 16) {
            MapView map = GameView.camera;
            if (map.canPass(x, y) && this.owner.findHitActor(slot, x, y) == -1 && map.findObjectAt(x, y) == -1) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Like isFree, but other actors are not checked; gapTo uses it.
     */
    public boolean isWalkable(int x, int y) {
        if (scripted) {
            return true;
        }
        MapView map = GameView.camera;
        if (map.canPass(x, y) && map.findObjectAt(x, y) == -1) {
            return true;
        }
        return false;
    }

    /**
     * Registers the script label to run once when the next wait, path, forced action, blink or
     * emote finishes. A later call replaces an earlier one.
     */
    public void setCallback(ScriptRunner onDone, short onDoneArg) {
        this.onDone = onDone;
        this.onDoneArg = onDoneArg;
    }

    /**
     * onDone is cleared after the label runs, so a callback registered from inside that label is
     * dropped.
     */
    public void runCallback() {
        if (onDone != null) {
            onDone.executeLabel(onDoneArg);
            onDone = null;
        }
    }

    /**
     * Takes flattened {x, y} pairs, ignoring an odd trailing value, and starts at the first point.
     * The actor walks, or flies if it is hovering; moveAlongPath clears scripted at the end.
     */
    public void setPath(short[] points) {
        waypoints = new short[points.length / 2][2];
        for (int i = 0; i < waypoints.length; i++) {
            waypoints[i][0] = points[i * 2];
            waypoints[i][1] = points[1 + i * 2];
        }
        waypointIndex = 0;
        if (actionState == -6) {
            setAction(-5);
        } else {
            setAction(-2);
        }
        scripted = true;
    }

    /**
     * Walks for delay ticks, optionally turning round first ((direction + 2) % 4 is the opposite
     * direction), then stands and fires the callback.
     */
    public void startWait(boolean turnAround, int delay) {
        if (turnAround) {
            nextDirection = (direction + 2) % 4;
        }
        this.delay = delay;
        setAction(-2);
        declaredWaiting = true;
    }

    /**
     * Starts a scripted action; the updateState branch that ends it fires the callback.
     */
    public void forceAction(int action) {
        forceCommand = true;
        setAction(action);
    }

    /**
     * Stands for forceCountdown ticks, then fires the callback.
     */
    public void forceWait(int forceCountdown) {
        forceCommand = true;
        this.forceCountdown = forceCountdown;
        setAction(-1);
    }

    /**
     * Picks animRate from STEP_SIZES; index 1 sets 8, making reach tileWidth / 8. An index past
     * the end is ignored.
     */
    public void setStepRate(int index) {
        if (index >= STEP_SIZES.length) {
            return;
        }
        animRate = STEP_SIZES[index];
    }

    /**
     * Picks the walk frame time from MOVE_STEPS; an index past the end is ignored.
     */
    public void setMoveSpeed(int index) {
        if (index >= MOVE_STEPS.length) {
            return;
        }
        walkFrameDelay = MOVE_STEPS[index];
    }

    void setCharId(int id) {
        charId = (short) id;
    }

    /**
     * Activates the actor at a position and sets every direction field at once, so updateState
     * sees no direction change to reset frames for.
     */
    public void placeAt(int posX, int posY, int direction) {
        active = true;
        this.posX = posX;
        this.posY = posY;
        this.direction = direction;
        baseDirection = direction;
        nextDirection = direction;
        facing = direction;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Switches to the looping patrol AI (type 2) over new points. waypointIndex is not reset, so
     * it must fit the new list.
     */
    void setPathMode(short[] points) {
        aiType = 2;
        waypoints = new short[points.length / 2][2];
        for (int i = 0; i < waypoints.length; i++) {
            waypoints[i][0] = points[i * 2];
            waypoints[i][1] = points[1 + i * 2];
        }
    }

    /**
     * Queues a direction for updateState and sets baseDirection, which facing copies there.
     */
    public void setDirection(int nextDirection) {
        this.nextDirection = nextDirection;
        baseDirection = nextDirection;
    }

    /**
     * Queues an action; updateState applies it on its next run.
     */
    public void setAction(int action) {
        nextAction = (byte) action;
    }

    /**
     * Runs the motion script of one frame. It resets the body box to spriteOrigins row 0 and
     * clears the attack box, hit type and commandDone. Then it applies each command: 1 sets the
     * body box, 2 the attack box and hit type, 3 marks commandDone for the controlled actor, 4
     * moves by (x, y), 5 fires a projectile, 6 sets GameView.shockFrames.
     */
    void applyActionFrames(int anim, int index, boolean mirrored) {
        if (PakLoader.spriteOrigins[charId] == null) {
            return;
        }
        atkW = 0;
        bodyX = PakLoader.spriteOrigins[charId][0][0];
        bodyY = PakLoader.spriteOrigins[charId][0][1];
        bodyW = PakLoader.spriteOrigins[charId][0][2];
        bodyH = PakLoader.spriteOrigins[charId][0][3];
        commandDone = false;
        hitType = 0;
        if (PakLoader.spriteScripts[charId][anim] == null) {
            return;
        }
        short[][] commands = PakLoader.spriteScripts[charId][anim][index];
        if (commands == null) {
            return;
        }
        for (int i = 0; i < commands.length; i++) {
            switch (commands[i][0]) {
                case 1:
                    bodyW = commands[i][3];
                    bodyH = commands[i][4];
                    // Mirroring reflects a box about x = 0: x 10 with width 20 becomes -30,
                    // spanning -30 to -10.
                    bodyX = mirrored ? -commands[i][1] - bodyW : commands[i][1];
                    bodyY = commands[i][2];
                    break;
                case 2:
                    atkW = commands[i][3];
                    atkH = commands[i][4];
                    atkX = mirrored ? -commands[i][1] - atkW : commands[i][1];
                    atkY = commands[i][2];
                    hitType = (byte) commands[i][5];
                    break;
                case 3:
                    if (slot == GameView.currentActor && Config.playerControl) {
                        commandDone = true;
                    }
                    break;
                case 4:
                    moveBy(mirrored ? -commands[i][1] : commands[i][1], commands[i][2]);
                    break;
                case 5:
                    fireProjectile(commands[i][1], commands[i][2], commands[i][3], commands[i][4]);
                    break;
                case 6:
                    GameView.shockFrames = commands[i][1];
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fires from the body centre toward (aimX, aimY), with the velocity chosen by angleBucket:
     * full speed on the dominant axis and half or full on the other. Shapes 6 and 13 fan into
     * three shots, varying vx by ±5 when facing up or down and vy when facing sideways.
     */
    void fireProjectile(int shape, int speed, int range, int extra) {
        int vx = 0;
        int vy = 0;
        int srcX = posX + width / 2;
        int srcY = posY - height / 2;
        switch (angleBucket(srcX, srcY, aimX, aimY)) {
            case 0:
                vx = aimX > srcX ? speed : -speed;
                break;
            case 1:
                vx = aimX > srcX ? speed : -speed;
                vy = (aimY > srcY ? speed : -speed) / 2;
                break;
            case 2:
                vx = aimX > srcX ? speed : -speed;
                vy = aimY > srcY ? speed : -speed;
                break;
            case 3:
                vx = (aimX > srcX ? speed : -speed) / 2;
                vy = aimY > srcY ? speed : -speed;
                break;
            case 4:
                vy = aimY > srcY ? speed : -speed;
                break;
            default:
                break;
        }
        switch (shape) {
            case 6:
            case 13:
                switch (facing) {
                    case 0:
                    case 2:
                        GameView.spawnProjectile(side, srcX, srcY, vx, vy, shape, range, attackTotal, extra, getCritPercent());
                        GameView.spawnProjectile(side, srcX, srcY, vx - 5, vy, shape, range, attackTotal, extra, getCritPercent());
                        GameView.spawnProjectile(side, srcX, srcY, vx + 5, vy, shape, range, attackTotal, extra, getCritPercent());
                        return;
                    case 1:
                    case 3:
                        GameView.spawnProjectile(side, srcX, srcY, vx, vy, shape, range, attackTotal, extra, getCritPercent());
                        GameView.spawnProjectile(side, srcX, srcY, vx, vy + 5, shape, range, attackTotal, extra, getCritPercent());
                        GameView.spawnProjectile(side, srcX, srcY, vx, vy - 5, shape, range, attackTotal, extra, getCritPercent());
                        return;
                    default:
                        return;
                }
            default:
                GameView.spawnProjectile(side, srcX, srcY, vx, vy, shape, range, attackTotal, extra, getCritPercent());
                break;
        }
    }

    /**
     * Buckets the line's steepness by |100·dy/dx|: under 20 is horizontal (0), under 67 shallow
     * (1), under 150 diagonal (2), under 503 steep (3), otherwise vertical (4). dx 50 and dy 30
     * give 60, bucket 1; dx 0 is vertical.
     */
    public int angleBucket(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx == 0) {
            return 4;
        }
        int slope = Math.abs(100 * dy / dx);
        if (slope < 20) {
            return 0;
        }
        if (slope < 67) {
            return 1;
        }
        if (slope < 150) {
            return 2;
        }
        if (slope < 503) {
            return 3;
        }
        return 4;
    }

    /**
     * Chooses a heading toward a target without reversing: the horizontal direction if it is set
     * and open, otherwise the vertical one; an axis within 10 pixels is ignored. A blocked
     * horizontal choice does not fall back to vertical. If the kept direction is blocked, the
     * actor reverses when that direction was not toward the target, or else turns perpendicular
     * toward it, or away if that is blocked too.
     */
    public void faceTowards(int targetX, int targetY) {
        int dirH = posX < targetX ? 1 : 3;
        int dirV = posY < targetY ? 2 : 0;
        if (Math.abs(posX - targetX) < 10) {
            dirH = -1;
        }
        if (Math.abs(posY - targetY) < 10) {
            dirV = -1;
        }
        if (dirH >= 0 && dirH != (direction + 2) % 4) {
            if (canMoveDir(dirH)) {
                setDirection(dirH);
                return;
            }
        } else if (dirV >= 0 && dirV != (direction + 2) % 4 && canMoveDir(dirV)) {
            setDirection(dirV);
            return;
        }
        if (!canMoveDir(direction)) {
            if (direction != dirH && direction != dirV) {
                setDirection((direction + 2) % 4);
            } else {
                byte turn = chooseDirection(posX, posY, targetX, targetY, direction);
                if (canMoveDir(turn)) {
                    setDirection(turn);
                } else {
                    setDirection((turn + 2) % 4);
                }
            }
        }
    }

    /**
     * Dispatches the AI routine for aiType; types 1 and 2 ignore the target. Nothing runs while a
     * skill is active or the actor is frozen.
     */
    public void aiTick(int targetX, int targetY) {
        if (skillId == -1 && statusEffects[4][0] == 0) {
            switch (aiType) {
                case 1:
                case 2:
                    runAi(aiType);
                    break;
                case 3:
                    aiChase(targetX, targetY);
                    break;
                case 4:
                    aiChaseQuick(targetX, targetY);
                    break;
                case 5:
                case 6:
                    aiCharge(targetX, targetY);
                    break;
                case 7:
                    aiPatrol(targetX, targetY);
                    break;
                case 8:
                    aiBurst(targetX, targetY);
                    break;
                case 9:
                    aiGuard(targetX, targetY);
                    break;
                case 10:
                    aiArcher(targetX, targetY);
                    break;
                case 11:
                    aiWatcher(targetX, targetY);
                    break;
                case 12:
                    aiSupport(targetX, targetY);
                    break;
                case 13:
                    aiCaster(targetX, targetY);
                    break;
                case 14:
                    aiTeleportChase(targetX, targetY);
                    break;
                case 15:
                    aiNormal(targetX, targetY);
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Type 15. Like the other routines, it returns unless the queued action is walk or stand, so
     * AI does not interrupt attacks, and it aims projectiles at the target. aiTimer above 0
     * wanders, otherwise it chases. In sight, an expired cooldown faces down, plays animation 0
     * and casts skill 15 with cooldown 100; in reach with aiTimer below 0, it starts the special
     * action and sets aiTimer to 50.
     */
    private void aiNormal(int targetX, int targetY) {
        if (nextAction != -2 && nextAction != -1) {
            return;
        }
        aimX = targetX;
        aimY = targetY;
        int centerX = posX + width / 2;
        int centerY = posY - height / 2;
        int distX = Math.abs(centerX - targetX);
        int distY = Math.abs(centerY - targetY);
        attackCooldown--;
        if (--aiTimer > 0) {
            runAi(1);
            aiJitterX = 0;
            aiJitterY = 0;
        } else {
            faceTowards(targetX + aiJitterX, targetY + aiJitterY);
            setAction(-2);
        }
        if (distX < sightX && distY < sightY) {
            if (attackCooldown < 0) {
                setDirection(2);
                setAction(0);
                setSkill(15, 0);
                attackCooldown = 100;
                aiTimer = 10;
            }
            if (distX < reachX && distY < reachY && aiTimer < 0) {
                if (distX < distY) {
                    setDirection(centerY < targetY ? 2 : 0);
                } else {
                    setDirection(centerX < targetX ? 1 : 3);
                }
                setAction(-10);
                aiTimer = 50;
            }
        } else {
            runAi(1);
            aiJitterX = 0;
            aiJitterY = 0;
        }
    }

    /**
     * Type 13. At each HP threshold (under 2/3, 1/2 and 1/3 of maxHp, e.g. 200, 150 and 100 for
     * 300), it walks sideways until within 3 pixels of the target's x, then casts skill 17, once
     * per threshold via phaseCount. Otherwise, when its cooldown expires, it lines up the same way
     * and casts skill 20 or 16 by a random roll, with cooldown 50. Between attacks it side-steps
     * for 6 ticks, or walks 18 ticks toward a target more than 80 pixels away.
     */
    private void aiCaster(int targetX, int targetY) {
        if (nextAction != -2 && nextAction != -1) {
            return;
        }
        aimX = targetX;
        aimY = targetY;
        int centerX = posX + width / 2;
        int distX = Math.abs(centerX - targetX);
        attackCooldown--;
        aiTimer--;
        if (hp < maxHp * 2 / 3 && phaseCount == 0) {
            if (distX > 3) {
                if (centerX > targetX) {
                    setDirection(3);
                    setAction(-2);
                } else {
                    setDirection(1);
                    setAction(-2);
                }
            } else {
                setSkill(17, 0);
                phaseCount++;
            }
            return;
        }
        if (hp < maxHp / 2 && phaseCount == 1) {
            if (distX > 3) {
                if (centerX > targetX) {
                    setDirection(3);
                    setAction(-2);
                } else {
                    setDirection(1);
                    setAction(-2);
                }
            } else {
                setSkill(17, 0);
                phaseCount++;
            }
            return;
        }
        if (hp < maxHp / 3 && phaseCount == 2) {
            if (distX > 3) {
                if (centerX > targetX) {
                    setDirection(3);
                    setAction(-2);
                } else {
                    setDirection(1);
                    setAction(-2);
                }
            } else {
                setSkill(17, 0);
                phaseCount++;
            }
            return;
        }
        if (attackCooldown < 0) {
            if (distX > 3) {
                if (centerX > targetX) {
                    setDirection(3);
                    setAction(-2);
                } else {
                    setDirection(1);
                    setAction(-2);
                }
            } else {
                setDirection(2);
                setAction(0);
                if (Painter.random(100) > 70) {
                    setSkill(20, 0);
                } else {
                    setSkill(16, 0);
                }
                attackCooldown = 50;
            }
        } else if (--wanderTimer < 0) {
            byte[] sideDirs = {3, 1};
            setDirection(sideDirs[Painter.random(sideDirs.length - 1)]);
            aiJitterX = 0;
            aiJitterY = 0;
            setAction(-2);
            wanderTimer = 6;
            if (distX > 80) {
                if (centerX > targetX) {
                    setDirection(3);
                } else {
                    setDirection(1);
                }
                setAction(-2);
                wanderTimer = 18;
            }
        }
    }

    /**
     * Type 12. It acts only while the target is in sight and does not wander outside it. It casts
     * skill 14 every 50 ticks. At attack time, Painter.random(10) is raised by 3 within 40 pixels
     * on both axes, or replaced by random(7) beyond 100 on both. A result up to 3 casts 24, 4–7
     * casts 25, and higher casts 23.
     */
    private void aiSupport(int targetX, int targetY) {
        if (nextAction != -2 && nextAction != -1) {
            return;
        }
        aimX = targetX;
        aimY = targetY;
        int centerX = posX + width / 2;
        int centerY = posY - height / 2;
        int distX = Math.abs(centerX - targetX);
        int distY = Math.abs(centerY - targetY);
        attackCooldown--;
        aiTimer--;
        if (distX < sightX && distY < sightY) {
            if (aiTimer < 0) {
                setSkill(14, 0);
                aiTimer = 50;
            }
            if (attackCooldown < 0) {
                int roll = Painter.random(10);
                setDirection(2);
                if (distX < 40 && distY < 40) {
                    roll += 3;
                }
                if (distX > 100 && distY > 100) {
                    roll = Painter.random(7);
                }
                if (roll <= 3) {
                    setSkill(24, 0);
                    attackCooldown = 70;
                    aiTimer = 50;
                } else if (roll > 3 && roll <= 7) {
                    setSkill(25, 0);
                    attackCooldown = 70;
                    aiTimer += 50;
                } else {
                    setSkill(23, 0);
                    attackCooldown = 60;
                    aiTimer = 50;
                }
            } else {
                runAi(1);
                aiJitterX = 0;
                aiJitterY = 0;
                setAction(-2);
            }
        }
    }

    /**
     * Type 11. Its timers only run while the target is in sight. It casts skill 26 every 50 ticks
     * and skill 13 every 100 ticks, or every 30 below a third of maxHp; between casts it wanders.
     */
    private void aiWatcher(int targetX, int targetY) {
        if (nextAction != -2 && nextAction != -1) {
            return;
        }
        aimX = targetX;
        aimY = targetY;
        int centerX = posX + width / 2;
        int centerY = posY - height / 2;
        int distX = Math.abs(centerX - targetX);
        int distY = Math.abs(centerY - targetY);
        if (distX < sightX && distY < sightY) {
            if (--aiTimer < 0) {
                setSkill(26, 0);
                aiTimer = 50;
            }
            if (--attackCooldown < 0) {
                setSkill(13, 0);
                attackCooldown = 100;
                if (hp < maxHp / 3) {
                    attackCooldown = 30;
                }
            } else {
                runAi(1);
                aiJitterX = 0;
                aiJitterY = 0;
                setAction(-2);
            }
        }
    }

    /**
     * Type 10. It also proceeds while teleport is queued, but during a teleport only its three
     * timers run. It wanders only while all three are positive and casts skill 12 every 100 ticks.
     * When aiTimer expires it attacks toward the target: from out of reach while the next teleport
     * is over 50 ticks away (resetting that timer to 30), or in reach; otherwise it chases. Every
     * 100 ticks it teleports beside the target.
     */
    private void aiArcher(int targetX, int targetY) {
        if (nextAction != -2 && nextAction != -1 && nextAction != -15) {
            return;
        }
        aimX = targetX;
        aimY = targetY;
        int centerX = posX + width / 2;
        int centerY = posY - height / 2;
        int distX = Math.abs(centerX - targetX);
        int distY = Math.abs(centerY - targetY);
        attackCooldown--;
        aiTimer--;
        teleportTimer--;
        if (actionState == -15) {
            return;
        }
        if (aiTimer > 0 && attackCooldown > 0 && teleportTimer > 0) {
            runAi(1);
            aiJitterX = 0;
            aiJitterY = 0;
        }
        if (attackCooldown < 0) {
            setSkill(12, 0);
            attackCooldown = 100;
        }
        if (aiTimer < 0) {
            if (teleportTimer > 50 && (distX > reachX || distY > reachY)) {
                if (distX < distY) {
                    setDirection(centerY < targetY ? 2 : 0);
                } else {
                    setDirection(centerX < targetX ? 1 : 3);
                }
                setAction(-3);
                teleportTimer = 30;
                aiTimer = 5;
            } else if (distX < reachX && distY < reachY) {
                if (distX < distY) {
                    setDirection(centerY < targetY ? 2 : 0);
                } else {
                    setDirection(centerX < targetX ? 1 : 3);
                }
                setAction(-3);
                aiTimer = 30;
            } else {
                faceTowards(targetX + aiJitterX, targetY + aiJitterY);
                setAction(-2);
            }
        }
        if (teleportTimer < 0) {
            setAction(-15);
            teleportTimer = 100;
            aiTimer = 0;
        }
    }

    /**
     * Type 9. It wanders or chases as aiNormal does. In sight, it casts skill 11 in bursts of
     * three about 20 ticks apart, then rests 200 ticks. In reach with aiTimer below 0, it attacks
     * and sets aiTimer to 30.
     */
    private void aiGuard(int targetX, int targetY) {
        if (nextAction != -2 && nextAction != -1) {
            return;
        }
        aimX = targetX;
        aimY = targetY;
        int centerX = posX + width / 2;
        int centerY = posY - height / 2;
        int distX = Math.abs(centerX - targetX);
        int distY = Math.abs(centerY - targetY);
        attackCooldown--;
        if (--aiTimer > 0) {
            runAi(1);
            aiJitterX = 0;
            aiJitterY = 0;
        } else {
            faceTowards(targetX + aiJitterX, targetY + aiJitterY);
            setAction(-2);
        }
        if (distX < sightX && distY < sightY) {
            if (attackCooldown <= 0) {
                if (burstCount < 3) {
                    setSkill(11, 0);
                    attackCooldown = 20;
                    burstCount++;
                } else {
                    attackCooldown = 200;
                    burstCount = 0;
                }
            }
            if (distX < reachX && distY < reachY && aiTimer < 0) {
                if (distX < distY) {
                    setDirection(centerY < targetY ? 2 : 0);
                } else {
                    setDirection(centerX < targetX ? 1 : 3);
                }
                setAction(-3);
                aiTimer = 30;
            }
        } else {
            runAi(1);
            aiJitterX = 0;
            aiJitterY = 0;
        }
    }

    /**
     * Type 8. It casts skill 10 as HP falls under 3/4, 1/2 and 1/4 of maxHp, once each via
     * rageStage; the checks run in sequence, so one big hit can pass several stages in a single
     * tick. In sight, it casts skill 19 every 100 ticks, otherwise chases once aiTimer has expired
     * or wanders, and attacks in reach.
     */
    private void aiBurst(int targetX, int targetY) {
        if (nextAction != -2 && nextAction != -1) {
            return;
        }
        aimX = targetX;
        aimY = targetY;
        int centerX = posX + width / 2;
        int centerY = posY - height / 2;
        int distX = Math.abs(centerX - targetX);
        int distY = Math.abs(centerY - targetY);
        if (hp < maxHp * 3 / 4 && rageStage == 0) {
            setSkill(10, 0);
            rageStage = 1;
        }
        if (hp < maxHp * 1 / 2 && rageStage == 1) {
            setSkill(10, 0);
            rageStage = 2;
        }
        if (hp < maxHp * 1 / 4 && rageStage == 2) {
            setSkill(10, 0);
            rageStage = 3;
        }
        attackCooldown--;
        aiTimer--;
        if (distX < sightX && distY < sightY) {
            if (attackCooldown < 0) {
                setSkill(19, 0);
                attackCooldown = 100;
            } else if (aiTimer < 0) {
                faceTowards(targetX + aiJitterX, targetY + aiJitterY);
                setAction(-2);
            } else {
                runAi(1);
                aiJitterX = 0;
                aiJitterY = 0;
            }
            if (distX < reachX && distY < reachY) {
                if (distX < distY) {
                    setDirection(centerY < targetY ? 2 : 0);
                } else {
                    setDirection(centerX < targetX ? 1 : 3);
                }
                if (aiTimer < 0) {
                    setAction(-3);
                    aiTimer = 30;
                }
            }
        } else {
            runAi(1);
            aiJitterX = 0;
            aiJitterY = 0;
        }
    }

    /**
     * Type 7. aiTimer drops by 2 per tick while the target is in sight, so after being set to 100
     * the next attack comes in about 50 ticks. It wanders while cooldown is 10 or more, chases
     * below 10 and pauses after 30 chase ticks. It casts skill 9 when in reach and lined up within
     * 5 pixels on either axis.
     */
    private void aiPatrol(int targetX, int targetY) {
        if (nextAction != -2 && nextAction != -1) {
            return;
        }
        aimX = targetX;
        aimY = targetY;
        int centerX = posX + width / 2;
        int centerY = posY - height / 2;
        int distX = Math.abs(centerX - targetX);
        int distY = Math.abs(centerY - targetY);
        attackCooldown--;
        aiTimer--;
        if (attackCooldown >= 10) {
            runAi(1);
            aiJitterX = 0;
            aiJitterY = 0;
        }
        if (distX < sightX && distY < sightY) {
            if (--aiTimer < 0) {
                if (distX < distY) {
                    setDirection(centerY < targetY ? 2 : 0);
                } else {
                    setDirection(centerX < targetX ? 1 : 3);
                }
                setAction(-3);
                aiTimer = 100;
            }
            if (attackCooldown < 10) {
                faceTowards(targetX + aiJitterX, targetY + aiJitterY);
                setAction(-2);
                if (++chaseSteps > 30) {
                    chaseSteps = 0;
                    attackCooldown = 3 + Painter.random(3);
                    setAction(-1);
                }
            }
            if (distX < reachX && distY < reachY && attackCooldown < 0 && (distX < 5 || distY < 5)) {
                if (distX < distY) {
                    setDirection(centerY < targetY ? 2 : 0);
                } else {
                    setDirection(centerX < targetX ? 1 : 3);
                }
                setSkill(9, 0);
                attackCooldown = 100;
            }
        } else {
            runAi(1);
            aiJitterX = 0;
            aiJitterY = 0;
        }
    }

    /**
     * Types 5 and 6. It chases only when the target is beyond reach yet within sight on both axes.
     * In reach on both axes, it waits out the cooldown (wandering with waitChance, which cools by
     * 2 per tick), then attacks unless Painter.random(100) exceeds aggroChance, in which case it
     * wanders and sets the cooldown to 20. A target close on one axis but not the other only gets
     * wandering.
     */
    private void aiCharge(int targetX, int targetY) {
        if (nextAction != -2 && nextAction != -1) {
            return;
        }
        aimX = targetX;
        aimY = targetY;
        int centerX = posX + width / 2;
        int centerY = posY - height / 2;
        int distX = Math.abs(centerX - targetX);
        int distY = Math.abs(centerY - targetY);
        if (distX < sightX && distX > reachX && distY < sightY && distY > reachY && attackCooldown <= 0) {
            faceTowards(targetX + aiJitterX, targetY + aiJitterY);
            setAction(-2);
            if (++chaseSteps > 20) {
                chaseSteps = 0;
                attackCooldown = 3 + Painter.random(3);
                setAction(-1);
            }
        } else if (distX <= reachX && distY <= reachY) {
            if (attackCooldown > 0) {
                if (Painter.random(100) < waitChance) {
                    runAi(1);
                    aiJitterX = 0;
                    aiJitterY = 0;
                    attackCooldown -= 2;
                    attackCooldown = Math.max(0, attackCooldown);
                } else {
                    attackCooldown--;
                    attackCooldown = Math.max(0, attackCooldown);
                }
            } else {
                if (Painter.random(100) > aggroChance) {
                    runAi(1);
                    aiJitterX = 0;
                    aiJitterY = 0;
                    attackCooldown = 20;
                    return;
                }
                if (Math.abs(centerX - targetX) < Math.abs(centerY - targetY)) {
                    setDirection(centerY < targetY ? 2 : 0);
                } else {
                    setDirection(centerX < targetX ? 1 : 3);
                }
                setAction(-3);
                attackCooldown = 100;
            }
        } else {
            runAi(1);
            aiJitterX = 0;
            aiJitterY = 0;
        }
    }

    /**
     * Type 4. In reach, it cools down while wandering, then attacks when Painter.random(100) is at
     * most idleChance, or otherwise waits 10 ticks. In sight, it chases, pausing 3 plus random
     * ticks after 20 steps. Out of sight, it wanders.
     */
    private void aiChaseQuick(int targetX, int targetY) {
        if (nextAction != -2 && nextAction != -1) {
            return;
        }
        aimX = targetX;
        aimY = targetY;
        int centerX = posX + width / 2;
        int centerY = posY - height / 2;
        if (Math.abs(centerX - targetX) < reachX && Math.abs(centerY - targetY) < reachY) {
            if (attackCooldown > 0) {
                runAi(1);
                aiJitterX = 0;
                aiJitterY = 0;
                attackCooldown--;
                return;
            }
            if (Painter.random(100) > idleChance) {
                attackCooldown = 10;
            } else {
                if (Math.abs(centerX - targetX) < Math.abs(centerY - targetY)) {
                    setDirection(centerY < targetY ? 2 : 0);
                } else {
                    setDirection(centerX < targetX ? 1 : 3);
                }
                setAction(-3);
                attackCooldown = 10;
            }
        } else if (Math.abs(centerX - targetX) < sightX && Math.abs(centerY - targetY) < sightY) {
            faceTowards(targetX + aiJitterX, targetY + aiJitterY);
            setAction(-2);
            if (++chaseSteps > 20) {
                chaseSteps = 0;
                attackCooldown = 3 + Painter.random(3);
                setAction(-1);
            }
        } else {
            runAi(1);
            aiJitterX = 0;
            aiJitterY = 0;
        }
    }

    /**
     * Type 14, like aiChaseQuick but closing in with the teleport action. The 20-step pause
     * replaces that tick's teleport with a stand.
     */
    private void aiTeleportChase(int targetX, int targetY) {
        if (nextAction != -2 && nextAction != -1) {
            return;
        }
        aimX = targetX;
        aimY = targetY;
        int centerX = posX + width / 2;
        int centerY = posY - height / 2;
        if (Math.abs(centerX - targetX) < reachX && Math.abs(centerY - targetY) < reachY) {
            if (attackCooldown > 0) {
                runAi(1);
                aiJitterX = 0;
                aiJitterY = 0;
                attackCooldown--;
                return;
            }
            if (Painter.random(100) > idleChance) {
                attackCooldown = 10;
            } else {
                if (Math.abs(centerX - targetX) < Math.abs(centerY - targetY)) {
                    setDirection(centerY < targetY ? 2 : 0);
                } else {
                    setDirection(centerX < targetX ? 1 : 3);
                }
                setAction(-3);
                attackCooldown = 10;
            }
        } else if (Math.abs(centerX - targetX) < sightX && Math.abs(centerY - targetY) < sightY) {
            setAction(-15);
            if (++chaseSteps > 20) {
                chaseSteps = 0;
                attackCooldown = 3 + Painter.random(3);
                setAction(-1);
            }
        } else {
            runAi(1);
            aiJitterX = 0;
            aiJitterY = 0;
        }
    }

    /**
     * Type 3, like aiChaseQuick but waiting 15 ticks after a failed roll and 20 after an attack.
     */
    private void aiChase(int targetX, int targetY) {
        if (nextAction != -2 && nextAction != -1) {
            return;
        }
        aimX = targetX;
        aimY = targetY;
        int centerX = posX + width / 2;
        int centerY = posY - height / 2;
        if (Math.abs(centerX - targetX) < reachX && Math.abs(centerY - targetY) < reachY) {
            if (attackCooldown > 0) {
                runAi(1);
                aiJitterX = 0;
                aiJitterY = 0;
                attackCooldown--;
                return;
            }
            if (Painter.random(100) > idleChance) {
                attackCooldown = 15;
            } else {
                if (Math.abs(centerX - targetX) < Math.abs(centerY - targetY)) {
                    setDirection(centerY < targetY ? 2 : 0);
                } else {
                    setDirection(centerX < targetX ? 1 : 3);
                }
                setAction(-3);
                attackCooldown = 20;
            }
        } else if (Math.abs(centerX - targetX) < sightX && Math.abs(centerY - targetY) < sightY) {
            faceTowards(targetX + aiJitterX, targetY + aiJitterY);
            setAction(-2);
            if (++chaseSteps > 20) {
                chaseSteps = 0;
                attackCooldown = 3 + Painter.random(3);
                setAction(-1);
            }
        } else {
            runAi(1);
            aiJitterX = 0;
            aiJitterY = 0;
        }
    }

    /**
     * Writes {horizontal, vertical} directions toward the target, each -1 when within 10 pixels;
     * from (0, 0) to (5, 40) gives {-1, 2}.
     */
    public void pickDirections(byte[] out, int fromX, int fromY, int toX, int toY) {
        int dirH = fromX < toX ? 1 : 3;
        int dirV = fromY < toY ? 2 : 0;
        if (Math.abs(fromX - toX) < 10) {
            dirH = -1;
        }
        if (Math.abs(fromY - toY) < 10) {
            dirV = -1;
        }
        out[0] = (byte) dirH;
        out[1] = (byte) dirV;
    }

    /**
     * Stores the current position as the origin along with its directions to the target, and drops
     * all queued detours.
     */
    public void rememberTarget(int x, int y) {
        lastX = posX;
        lastY = posY;
        pickDirections(lastDir, lastX, lastY, x, y);
        pathQueue.removeAllElements();
    }

    /**
     * Grid steering toward (x, y), using pathQueue as a stack of blocked headings. When the
     * target's direction from the stored origin changes, the queue resets. With an empty queue, it
     * heads along moveDirs[altDirIdx] and, if that is blocked, queues it and switches axis. With a
     * queue, it takes the front heading once that is open; otherwise, if the current way is
     * blocked, it queues the current heading and turns perpendicular toward the target, or away if
     * that is blocked too.
     */
    public void steerTo(int x, int y) {
        pickDirections(curDirs, lastX, lastY, x, y);
        if (curDirs[0] != lastDir[0] || curDirs[1] != lastDir[1]) {
            rememberTarget(x, y);
        }
        pickDirections(moveDirs, posX, posY, x, y);
        if (pathQueue.size() == 0) {
            if (moveDirs[altDirIdx] >= 0) {
                setDirection(moveDirs[altDirIdx]);
                if (!canMoveDir(moveDirs[altDirIdx])) {
                    pathQueue.addElement("" + moveDirs[altDirIdx]);
                    altDirIdx = 1 - altDirIdx;
                }
            } else {
                altDirIdx = 1 - altDirIdx;
            }
            return;
        }
        byte queued = Byte.parseByte(pathQueue.elementAt(0).toString());
        if (canMoveDir(queued)) {
            setDirection(queued);
            pathQueue.removeElementAt(0);
        } else if (!canMoveDir(direction)) {
            byte turn = chooseDirection(posX, posY, x, y, direction);
            if (!canMoveDir(turn)) {
                turn = (byte) ((turn + 2) % 4);
            }
            pathQueue.insertElementAt("" + direction, 0);
            setDirection(turn);
        }
    }

    /**
     * Perpendicular turn toward the target: moving vertically gives right or left, moving
     * horizontally gives down or up; any other dir gives 0.
     */
    public byte chooseDirection(int srcX, int srcY, int tgtX, int tgtY, int dir) {
        switch (dir) {
            case 0:
            case 2:
                return srcX < tgtX ? (byte) 1 : (byte) 3;
            case 1:
            case 3:
                return srcY < tgtY ? (byte) 2 : (byte) 0;
            default:
                return 0;
        }
    }

    /**
     * Tests both corners of the row or column one pixel outside the body: up at posY - height - 1,
     * right at posX + width, down at posY (the body ends at posY - 1), left at posX - 1.
     */
    boolean canMoveDir(int dir) {
        switch (dir) {
            case 0:
                if (isFree(posX, posY - height - 1) && isFree(posX + width - 1, posY - height - 1)) {
                    return true;
                }
                break;
            case 1:
                if (isFree(posX + width, posY - 1) && isFree(posX + width, posY - height)) {
                    return true;
                }
                break;
            case 2:
                if (isFree(posX, posY) && isFree(posX + width - 1, posY)) {
                    return true;
                }
                break;
            case 3:
                if (isFree(posX - 1, posY - 1) && isFree(posX - 1, posY - height)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Applies one hit, skipped during invulnerability and by a charId 0 actor while a skill runs.
     * Damage is damage × 2/2, or × 3/2 on a critical, minus getDefense, with a minimum of 1. The
     * hero's hits from frame 15 of an attack are then doubled at set tier 3 or multiplied by 1.5
     * otherwise, and a 90–110% roll follows. For example, a 100 critical against 40 defense gives
     * 110, then 165 for a late tier-2 hit, then 148–181 after the roll.
     */
    public void takeHit(int kind, int damage, int critChance, int pushX, int pushY, int stunFrames, Fighter attacker) {
        if (this.invulnTimer <= 0 && (skillId == -1 || charId != 0)) {
            if (charId == 16) {
                pushY = 0;
            }
            boolean isBoss = false;
            byte[] bossIds = {16, 17, 19, 20, 21, 22, 23, 38};
            for (int i = 0; i < bossIds.length; i++) {
                if (bossIds[i] == charId && PakLoader.formulas[classId][1] == 0) {
                    isBoss = true;
                    if (this.invulnTimer > 0) {
                        return;
                    }
                }
            }
            // Non-hero actors show their HP bar, except bosses outside script 82.
            if (slot != 0 && Config.playerControl && (!isBoss || GameView.scriptId == 82)) {
                hpBarTimer = 30;
            }
            boolean critical = Painter.chance(critChance);
            int dealt = Math.max(damage * (critical ? 3 : 2) / 2 - getDefense(), 1);
            if (attacker == GameView.actors[0] && attacker.frameIndex >= 15) {
                if (attacker.setTier == 3) {
                    dealt *= 2;
                } else {
                    dealt = dealt * 3 / 2;
                }
            }
            int finalDamage = Math.max(dealt * Painter.randomBetween(90, 110) / 100, 1);
            // Outside player control, hits still animate but cost no HP.
            if (Config.playerControl) {
                // The slot equal to undyingSlot never drops below 1 HP from hits.
                hp = Math.max(slot == undyingSlot ? 1 : 0, hp - finalDamage);
                if (attacker == GameView.actors[0] && Config.flags[2] != 0) {
                    if (finalDamage >= 999) {
                        Achievement.tryComplete(2, 6);
                    }
                    if (finalDamage >= 9999) {
                        Achievement.tryComplete(2, 7);
                    }
                }
            }
            // Being hit brings the victim's next AI attack 10 ticks closer.
            attackCooldown -= 10;
            if (attacker != null && Config.playerControl) {
                if (attacker.hpDrain > 0) {
                    attacker.heal(attacker.hpDrain, 0, 0, 0, 0);
                }
                if (Painter.chance(attacker.poisonChance)) {
                    // Poison deals a fifth of the raw damage, at least 1, every 5 frames for 50
                    // ticks, about 10 times.
                    setStatus(3, 50, Math.max(1, damage / 5));
                }
                if (Painter.chance(attacker.freezeChance) && !isBoss) {
                    setStatus(4, 30, 0);
                }
                // Every landed hit adds the attacker's gaugeGain to its gauge.
                attacker.heal(0, 0, 0, 0, attacker.gaugeGain);
            }
            // An extra updateState runs at once, advancing the current action by one tick inside
            // the hit.
            updateState();
            ScheduleManager.scheduleOnce(posX + width / 2, posY - 15, 25, flipX, 2000);
            if (charId == 0) {
                ScheduleManager.scheduleOnce(posX + width / 2, posY - 15, 13, flipX, 2000);
            } else {
                ScheduleManager.scheduleOnce(posX + width / 2, posY - 20, 3, flipX, 2000);
            }
            if (Config.playerControl) {
                // Style 3 for the hero, 2 for critical hits and 0 otherwise.
                addDamageNumber(finalDamage, slot == 0 ? 3 : critical ? 2 : 0, posX + width / 2, posY - 30, 4999);
            }
            if (critical && side == SIDE_MONSTER && Config.playerControl) {
                ScheduleManager.scheduleOnce(posX, posY, 60, 0, 2000);
                GameView.flashFrames = 2;
                GameView.shockFrames = 2;
            }
            if (side == SIDE_HERO && Config.playerControl) {
                GameView.burstFrames = 4;
            }
            // takeHit never staggers or knocks back a boss: it only dies, or gets 4 invulnerable
            // ticks unless the hero is running skill 8.
            if (isBoss) {
                if (hp <= 0) {
                    die();
                } else if (GameView.actors[0].skillId != 8) {
                    this.invulnTimer = 4;
                }
                return;
            }
            // Non-hero actors always get stunFrames of invulnerability and enter the hurt state
            // unless they are in classes 20–28. The hero gets both unless it is at frame 8 or
            // later of an attack.
            if (charId != 0) {
                if (classId < 20 || classId > 28) {
                    setAction(-8);
                }
                this.invulnTimer = stunFrames;
            } else if (actionState != -3 || frameIndex < 8) {
                setAction(-8);
                this.invulnTimer = stunFrames;
            }
            // The target turns toward where the push came from: pushed right (pushX > 0), it faces
            // left.
            if (pushX != 0) {
                setDirection(pushX > 0 ? 3 : 1);
            } else if (pushY != 0) {
                setDirection(pushY > 0 ? 0 : 2);
            }
            // Resets the frame so the hurt shake starts at its first offset.
            frameIndex = 0;
            switch (kind) {
                // Kind 2 knocks back: invulnerability is cleared, and the actor moves by the push
                // if the destination point is free.
                case 2:
                    if (charId != 16) {
                        this.invulnTimer = 0;
                        if (isFree(posX + pushX, posY + pushY)) {
                            moveBy(pushX, pushY);
                        }
                    }
                    break;
                default:
                    break;
            }
            if (hp <= 0) {
                die();
            }
            return;
        }
    }

    /**
     * Adds flat and percent HP and MP and gauge points, each capped at its maximum. An HP heal
     * shows effect 22 and an MP-only heal effect 19; a gauge-only call, as every hit makes, shows
     * nothing.
     */
    void heal(int hpFlat, int hpPercent, int mpFlat, int mpPercent, int gaugeAmount) {
        hp += hpFlat + hpPercent * maxHp / 100;
        hp = Math.min(hp, maxHp);
        mp += mpFlat + mpPercent * maxMp / 100;
        mp = (short) Math.min(mp, maxMp);
        gauge += gaugeAmount;
        gauge = (short) Math.min(gauge, maxGauge);
        if (hpFlat <= 0 && hpPercent <= 0) {
            if (mpFlat > 0 || mpPercent > 0) {
                ScheduleManager.scheduleOnce(posX + width / 2, posY, 19, flipX, 2000);
            }
        } else {
            ScheduleManager.scheduleOnce(posX + width / 2, posY, 22, flipX, 2000);
        }
    }

    /**
     * Starts an attack from stand or walk, or queues the next swing during an attack; any other
     * state ignores it.
     */
    public void triggerAttack() {
        switch (actionState) {
            case -3:
                attackQueued = true;
                break;
            case -2:
            case -1:
                setAction(-3);
                frameIndex = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Acts only on a frame where commandDone is set. A queued swing is consumed and the attack
     * continues; otherwise the actor stands, unless it is the controlled actor with key 53 or -5
     * held.
     */
    public void finishAttack() {
        if (commandDone) {
            if (!attackQueued) {
                if (slot != GameView.currentActor || !Config.playerControl || !MainCanvas.isKeyHeld(53) && !MainCanvas.isKeyHeld(-5)) {
                    setAction(-1);
                    frameIndex = 0;
                }
            } else {
                attackQueued = false;
            }
        }
    }

    /**
     * For the controlled actor while it stands or walks, feeds one held key to handleKey, in the
     * order attack, up, left, right, down; holding both attack and up attacks.
     */
    public void handleInput() {
        if (slot == GameView.currentActor && Config.playerControl && skillId == -1 && statusEffects[4][0] == 0) {
            if (actionState == -1 || actionState == -2) {
                if (MainCanvas.isKeyHeld(-5)) {
                    handleKey(-5);
                } else if (MainCanvas.isKeyHeld(-1)) {
                    handleKey(-1);
                } else if (MainCanvas.isKeyHeld(-3)) {
                    handleKey(-3);
                } else if (MainCanvas.isKeyHeld(-4)) {
                    handleKey(-4);
                } else if (MainCanvas.isKeyHeld(-2)) {
                    handleKey(-2);
                }
            }
            return;
        }
    }

    /**
     * Queues a floating number; a value of 0 is not shown.
     */
    public static void addDamageNumber(int value, int style, int x, int y, int depth) {
        if (value == 0) {
            return;
        }
        damageNumbers.addElement(new int[]{value, style, x, y, 0, depth});
    }

    /**
     * Draws and ages every floating number. Age indexes SPREAD, so each number shows for 9 draws
     * while rising up to 35 pixels; then it is removed and i steps back so the next entry is not
     * skipped. Values are capped at 99999, style selects the font, style 2 adds an image and style
     * 3 rises half as far.
     */
    static void drawDamageNumbers() {
        for (int i = 0; i < damageNumbers.size(); i++) {
            int[] entry = (int[]) damageNumbers.elementAt(i);
            int length = SPREAD[0].length;
            switch (entry[1]) {
                case 0:
                    {
                        int font = 6;
                        entry[0] = Math.min(99999, entry[0]);
                        Painter.drawNumber(entry[0], 9, font, entry[2] + SPREAD[0][entry[4]], entry[3] + SPREAD[1][entry[4]], 10, -2, (byte) 5, entry[5]);
                        break;
                    }
                case 1:
                    {
                        int font = 5;
                        entry[0] = Math.min(99999, entry[0]);
                        Painter.drawNumber(entry[0], 9, font, entry[2] + SPREAD[0][entry[4]], entry[3] + SPREAD[1][entry[4]], 10, -2, (byte) 5, entry[5]);
                        break;
                    }
                case 2:
                    {
                        int font = 7;
                        entry[0] = Math.min(99999, entry[0]);
                        Painter.drawImage(11, 51, entry[2], entry[3] + 15 + SPREAD[1][entry[4]], (byte) 5, (byte) 0, entry[5]);
                        Painter.drawNumber(entry[0], 9, font, entry[2] + SPREAD[0][entry[4]], entry[3] + SPREAD[1][entry[4]], 10, -2, (byte) 5, entry[5]);
                        break;
                    }
                case 3:
                    {
                        int font = 28;
                        entry[0] = Math.min(99999, entry[0]);
                        Painter.drawNumber(entry[0], 11, font, entry[2] + SPREAD[0][entry[4]], entry[3] + SPREAD[1][entry[4]] / 2, 11, 0, (byte) 5, entry[5]);
                        break;
                    }
                default:
                    break;
            }
            if (++entry[4] >= length) {
                damageNumbers.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * Rebuilds every derived stat in order: role base values, the class formula at this level,
     * growth, the set check, equipment, then passives, and finally clamps HP, MP and crit.
     * setBonus must be known before equipment is summed. loadClassStats overwrites exp, so hero
     * callers save it first.
     */
    public void recalc() {
        loadRole();
        loadClassStats(classId, level - 1);
        applyGrowth();
        setBonus = checkSetBonus();
        applyEquipment();
        applyPassives();
        hp = Math.min(hp, maxHp);
        mp = (short) Math.min(mp, maxMp);
        critPercent = (byte) Math.min(critPercent, 100);
        Achievement.tryComplete(1, 3);
        for (int i = 7; i <= 10; i++) {
            Achievement.tryComplete(0, i);
        }
    }

    // true when every equipped piece belongs to the same set
    private boolean checkSetBonus() {
        if (equips == null) {
            return false;
        }
        String setName = "";
        for (int i = 0; i < equips.length; i++) {
            if (equips[i] == null) {
                return false;
            }
            // The first item fixes the set name: some name prefixes map to another two-character
            // name, and any other uses its own first two characters. Each later item's first two
            // characters must equal it.
            if (i == 0) {
                String itemName = GameView.equipments[GameView.indexOf(equips[0][1])].name;
                if (itemName.startsWith("\u65a9\u94c1")) {
                    setName = "\u94a2\u94c1";
                } else if (itemName.startsWith("\u76d8\u9f99")) {
                    setName = "\u94f6\u86c7";
                } else if (itemName.startsWith("\u7ea2\u83b2")) {
                    setName = "\u706b\u7130";
                } else if (itemName.startsWith("\u6218\u795e")) {
                    setName = "\u72c2\u6218";
                } else if (itemName.startsWith("\u6b7b\u4ea1")) {
                    setName = "\u5723\u9b54";
                } else if (itemName.startsWith("\u5723\u6218")) {
                    setName = "\u8fd0\u52a8";
                } else {
                    setName = itemName.substring(0, 2);
                }
            } else if (!setName.equals(GameView.equipments[GameView.indexOf(equips[i][1])].name.substring(0, 2))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resets the role values and every equipment- or passive-fed stat to base, so the rest of
     * recalc can add onto them again.
     */
    private void loadRole() {
        classId = PakLoader.fighterData[role][0];
        critPercent = PakLoader.fighterData[role][1];
        dodge = PakLoader.fighterData[role][2];
        roleParam3 = PakLoader.fighterData[role][3];
        roleParam4 = PakLoader.fighterData[role][4];
        drops = PakLoader.fighterBonuses[role];
        maxGauge = 1000;
        hpDrain = 0;
        poisonChance = 0;
        freezeChance = 0;
        mpRegen = 0;
        gaugeGain = 10;
        dropBonus = Config.flags[312] == 1 ? (short) 20 : (short) 0;
        ultimateBonus = 0;
        setTier = 0;
    }

    /**
     * Adds the persistent growth bonuses on top of the class formula values.
     */
    private void applyGrowth() {
        maxHp += growthHp;
        maxMp += growthMp;
        attackPower += growthAtk;
        defensePower += growthDef;
    }

    /**
     * Evaluates the formula pairs ([0,1] HP, [2,3] MP, [4,5] attack, [6,7] defense) at levelIndex
     * with Painter.growth, stores the EXP value [12] and flag [13], and sets expNeeded to
     * levelExp(level).
     */
    private void loadClassStats(int cls, int levelIndex) {
        int[] stats = PakLoader.formulas[cls];
        maxHp = Painter.growth(stats[0], stats[1], levelIndex);
        maxMp = (short) Painter.growth(stats[2], stats[3], levelIndex);
        attackPower = (short) Painter.growth(stats[4], stats[5], levelIndex);
        defensePower = (short) Painter.growth(stats[6], stats[7], levelIndex);
        exp = stats[12];
        classFlag = stats[13];
        expNeeded = GameView.levelExp(levelIndex + 1);
    }

    /**
     * Adds equipment on top of base stats: summed attack × 10 and defense × 30 (12 attack points
     * give 120). Then affixes by type: 8 HP and 7 MP, each as a percent of the value so far and
     * then flat; 2 crit, 1 dodge, 0 MP regen, 3 drop, 4 poison, 5 freeze, 6 drain, 9 gauge, 10
     * ultimate.
     */
    private void applyEquipment() {
        if (equips == null) {
            return;
        }
        attackPower += sumEquipStat(0) * 10;
        defensePower += sumEquipStat(1) * 30;
        maxHp += Painter.percent(maxHp, affixTotal(8, 0));
        maxHp += affixTotal(8, 1);
        maxMp += Painter.percent(maxMp, affixTotal(7, 0));
        maxMp += affixTotal(7, 1);
        critPercent += affixTotal(2, 0);
        dodge += affixTotal(1, 0);
        mpRegen += affixTotal(0, 1);
        dropBonus += affixTotal(3, 0);
        dropBonus += affixTotal(3, 1);
        poisonChance += affixTotal(4, 0);
        poisonChance += affixTotal(4, 1);
        freezeChance += affixTotal(5, 0);
        freezeChance += affixTotal(5, 1);
        hpDrain += affixTotal(6, 1);
        gaugeGain += affixTotal(9, 1);
        ultimateBonus += affixTotal(10, 0);
        // Weapon ids 1041–1048 give set tier 1, 1049–1056 tier 2, and 1057–1064 or 1128–1131 tier
        // 3.
        if (equips[0] != null) {
            if (equips[0][1] >= 1041 && equips[0][1] <= 1048) {
                setTier = 1;
            } else if (equips[0][1] >= 1049 && equips[0][1] <= 1056) {
                setTier = 2;
            } else if (equips[0][1] >= 1057 && equips[0][1] <= 1064 || equips[0][1] >= 1128 && equips[0][1] <= 1131) {
                setTier = 3;
            }
        }
    }

    /**
     * Sums one stat over equipped items: 0 attack, 1 defense, 2–4 other item fields. With
     * setBonus, the ×11/10 is applied to the running total after each item, so four items of 10
     * give 50. It also sets allEquipped, which ends true only when all four slots are filled and
     * every name ends in "+3".
     */
    private int sumEquipStat(int stat) {
        int total = 0;
        allEquipped = true;
        for (int i = 0; i < equips.length; i++) {
            if (equips[i] == null) {
                allEquipped = false;
            } else {
                short itemIndex = GameView.indexOf(equips[i][1]);
                switch (stat) {
                    case 0:
                        total += GameView.equipments[itemIndex].attack;
                        break;
                    case 1:
                        total += GameView.equipments[itemIndex].defense;
                        break;
                    case 2:
                        total += GameView.equipments[itemIndex].width;
                        break;
                    case 3:
                        total += GameView.equipments[itemIndex].height;
                        break;
                    case 4:
                        total += GameView.equipments[itemIndex].frame;
                        break;
                    default:
                        break;
                }
                total = setBonus ? total * 11 / 10 : total;
                if (allEquipped) {
                    short checkIndex = GameView.indexOf(equips[i][1]);
                    if (!GameView.equipments[checkIndex].name.endsWith("+3")) {
                        allEquipped = false;
                    }
                }
            }
        }
        return total;
    }

    /**
     * Sums one column of matching affix rows {type, percent, flat} over all equipped items; column
     * 0 is the percent value, any other column the flat value. setBonus scales the total once by
     * 11/10.
     */
    public int affixTotal(int type, int column) {
        int total = 0;
        for (int i = 0; i < equips.length; i++) {
            if (equips[i] != null) {
                short itemIndex = GameView.indexOf(equips[i][1]);
                if (GameView.equipments[itemIndex].frameData != null) {
                    for (int j = 0; j < GameView.equipments[itemIndex].frameData.length; j++) {
                        short affixType = GameView.equipments[itemIndex].frameData[j][0];
                        short percentValue = GameView.equipments[itemIndex].frameData[j][1];
                        short flatValue = GameView.equipments[itemIndex].frameData[j][2];
                        if (affixType == type) {
                            if (column == 0) {
                                total += percentValue;
                            } else {
                                total += flatValue;
                            }
                        }
                    }
                }
            }
        }
        return setBonus ? total * 11 / 10 : total;
    }

    /**
     * Adds each unlocked passive: amount = def[2] + def[3] × level, applied to the stat chosen by
     * def[1]. For example, 5 + 3 × 4 = 17.
     */
    public void applyPassives() {
        if (passiveTable == null) {
            return;
        }
        for (int i = 0; i < passiveTable.length; i++) {
            short[] def = PakLoader.passiveSkillData[passiveTable[i][0]];
            if (passiveTable[i][2] != 0) {
                int amount = def[2] + def[3] * passiveTable[i][1];
                switch (def[1]) {
                    case 0:
                        maxHp += amount;
                        break;
                    case 1:
                        maxMp += amount;
                        break;
                    case 2:
                        attackPower += amount;
                        break;
                    case 3:
                        defensePower += amount;
                        break;
                    case 4:
                        critPercent += amount;
                        break;
                    case 5:
                        dodge += amount;
                        break;
                    case 6:
                        hpDrain += amount;
                        break;
                    case 7:
                        poisonChance += amount;
                        break;
                    case 8:
                        freezeChance += amount;
                        break;
                    case 9:
                        mpRegen += amount;
                        break;
                    case 10:
                        gaugeGain += amount;
                        break;
                    case 11:
                        dropBonus += amount;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Starts or replaces a status row; a negative duration never expires.
     */
    public void setStatus(int statusIndex, int duration, int potency) {
        statusEffects[statusIndex][0] = (short) duration;
        statusEffects[statusIndex][1] = (short) potency;
    }

    /**
     * Ticks status rows, but only under player control. Buffs 0 and 1 are checked every 10 frames
     * and end when MP falls below their upkeep, a percent of maxMp for row 0 and a flat amount for
     * row 1. Poison deals its potency every 5 frames and can kill.
     */
    public void updateEffects() {
        if (!Config.playerControl) {
            return;
        }
        for (int i = 0; i < statusEffects.length; i++) {
            if (statusEffects[i][0] != 0) {
                if (statusEffects[i][0] > 0) {
                    statusEffects[i][0]--;
                }
                switch (i) {
                    case 0:
                        if (GMIDlet.frameCount % 10 == 0) {
                            if (mp >= maxMp * statusEffects[i][1] / 100) {
                                mp -= maxMp * statusEffects[i][1] / 100 * 0;
                                break;
                            }
                            statusEffects[i][0] = 0;
                        }
                        break;
                    case 1:
                        if (GMIDlet.frameCount % 10 == 0) {
                            if (mp >= statusEffects[i][1]) {
                                mp -= statusEffects[i][1] * 0;
                                break;
                            }
                            statusEffects[i][0] = 0;
                        }
                        break;
                    case 3:
                        if (GMIDlet.frameCount % 5 == 0) {
                            hp -= statusEffects[i][1];
                            addDamageNumber(statusEffects[i][1], slot == 0 ? 3 : 0, posX + width / 2, posY - 30, 4999);
                            if (hp <= 0) {
                                hp = 0;
                                die();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws an effect for each active status, and for the shownStatus row, over the body centre.
     * Row 0's aura goes at depth 2 behind the actor, the others sort with it, and row 2 uses
     * effect 0.
     */
    public void drawStatusIcons(int x, int y) {
        for (int i = 0; i < statusEffects.length; i++) {
            if (statusEffects[i][0] != 0 || i == shownStatus) {
                int effect = 0;
                int depth = y + 1000;
                switch (i) {
                    case 0:
                        effect = 47;
                        depth = 2;
                        break;
                    case 1:
                        effect = 10;
                        break;
                    case 3:
                        effect = 17;
                        break;
                    case 4:
                        effect = 18;
                        break;
                    case 5:
                        effect = 21;
                        break;
                    default:
                        break;
                }
                ScheduleManager.dispatchEffect(3, effect, GMIDlet.frameCount, 0, x + width / 2, y - height / 2, depth, PakLoader.effectClips[effect], PakLoader.effectFrames[effect], PakLoader.effectMotions[effect][0]);
            }
        }
    }

    /**
     * With the attack buff, attack rises by the percent from the hero's skillTable row 6 at its
     * level, for whichever actor holds the buff: 200 with 25 gives 250.
     */
    int getAttack() {
        if (statusEffects[0][0] == 0) {
            return attackPower;
        }
        short[] skill = GameView.actors[0].skillTable[6];
        short bonus = GameView.skills[skill[0]].percentScales[skill[1]];
        return attackPower * (100 + bonus) / 100;
    }

    /**
     * The defense buff adds 15%: 80 becomes 92.
     */
    int getDefense() {
        if (statusEffects[1][0] == 0) {
            return defensePower;
        }
        return defensePower * 115 / 100;
    }

    int getCritPercent() {
        return critPercent;
    }

    /**
     * Unlocks a skill (kind 0) or passive (kind 1) by id, changing its level only upward unless it
     * was locked, then rebuilds stats while keeping EXP.
     */
    void markUnlocked(int kind, int idx, int level) {
        switch (kind) {
            case 0:
                for (int i = 0; i < skillTable.length; i++) {
                    if (skillTable[i][0] == idx && (skillTable[i][1] < level || skillTable[i][2] == 0)) {
                        skillTable[i][1] = (short) level;
                        skillTable[i][2] = 1;
                        Achievement.tryComplete(1, 0);
                        Achievement.tryComplete(1, 1);
                    }
                }
                break;
            case 1:
                for (int i = 0; i < passiveTable.length; i++) {
                    if (passiveTable[i][0] == idx && (passiveTable[i][1] < level || passiveTable[i][2] == 0)) {
                        passiveTable[i][1] = (short) level;
                        passiveTable[i][2] = 1;
                        Achievement.tryComplete(1, 0);
                        Achievement.tryComplete(1, 2);
                    }
                }
                break;
            default:
                break;
        }
        int keptExp = this.exp;
        recalc();
        this.exp = keptExp;
    }
}
