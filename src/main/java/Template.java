/** 数据模板：从配置表加载属性，并按阶段执行效果指令。 */
public class Template {
    String name;
    String description;
    /**
     * gaugeUse, slot, cost and iconCell are narrowed from the int lookups in loadFields, so larger
     * config values wrap around.
     */
    byte gaugeUse;
    /**
     * These per-level tables are indexed by the level passed to applyEffects, clamped to each
     * table's last element.
     */
    short[] percentScales;
    short[] flatBonuses;
    short[] manaCosts;
    byte slot;
    short cost;
    byte iconCell;
    short[] rawFields;
    /**
     * Each row holds an effect type in column 0 and the castFrame it fires on in column 1; the
     * remaining columns depend on the type.
     */
    short[][] effects;
    public static final byte TYPE_NONE = 0;
    public static final byte TYPE_ONE = 1;
    public static final byte TYPE_TWO = 2;
    public static final byte TYPE_THREE = 3;
    public static final byte KIND_ZERO = 0;
    public static final byte KIND_ONE = 1;
    public static final byte SLOT_ZERO = 0;
    public static final byte SLOT_ONE = 1;
    public static final byte SLOT_TWO = 2;
    public static final byte SLOT_THREE = 3;
    public static final byte TIER_ZERO = 0;
    public static final byte TIER_ONE = 1;
    public static final byte TIER_TWO = 2;
    public static final byte TIER_THREE = 3;
    public static final byte TIER_FOUR = 4;
    public static final byte TIER_FIVE = 5;
    public static final byte TIER_SIX = 6;
    public static final byte TIER_SEVEN = 7;
    public static final byte TIER_EIGHT = 8;
    static final short FIELD_NAME = 0;
    static final short FIELD_LEVEL = 5;
    static final short FIELD_X = 16;
    static final short FIELD_Y = 17;
    static final short FIELD_WIDTH = 18;
    static final short FIELD_HEIGHT = 20;
    static final short FIELD_ICON = 21;
    static final short FIELD_COLOR = 22;
    static final short FIELD_SOUND = 23;
    static final short FIELD_SCRIPT = 24;
    static final short FIELD_FLAGS = 25;
    /**
     * Static config tables shared by every Template and passed to the Config lookups by the
     * helpers below.
     */
    static String[] names;
    static int[] intValues;
    static short[][] shortTable;
    /**
     * When true, applyEffects applies plr.ultimateBonus and calls applyEvent; effect type 25 sets
     * it and type 23 clears it.
     */
    boolean enabled;
    /**
     * Static, so it is shared across all templates.
     */
    static boolean overlayShown;
    static final short BASE_OFFSET = 300;

    static int lookupInt(short key) {
        return Config.lookupInt(key, names, intValues);
    }

    static boolean lookupFlag(short key) {
        return Config.lookupBoolean(key, names);
    }

    static String lookupString(short key) {
        return Config.lookupString(key, names);
    }

    static short[] lookupArray(short key) {
        return Config.lookupShorts(key, shortTable);
    }

    public Template() {
    }

    void loadFields()
    {
        // rawFields holds config keys in the fixed order name, description, gaugeUse, percentScales,
        // flatBonuses, manaCosts, slot, cost, iconCell. It is cleared afterwards, so a second
        // call throws NullPointerException.
        this.name = lookupString(this.rawFields[0]);
        this.description = lookupString(this.rawFields[1]);
        this.gaugeUse = (byte) lookupInt(this.rawFields[2]);
        this.percentScales = lookupArray(this.rawFields[3]);
        this.flatBonuses = lookupArray(this.rawFields[4]);
        this.manaCosts = lookupArray(this.rawFields[5]);
        this.slot = (byte) lookupInt(this.rawFields[6]);
        this.cost = (short) lookupInt(this.rawFields[7]);
        this.iconCell = (byte) lookupInt(this.rawFields[8]);
        this.rawFields = null;
    }

    /**
     * Each call plays one frame: it rescales attackTotal, fires the rows for plr.castFrame, then
     * advances castFrame. Rescaling starts from the current attackTotal, so a second call turns
     * 170 into 170*150/100+20 = 275.
     */
    void applyEffects(Fighter plr, int level)
    {
        // level is clamped to the last array element, so a level beyond the table reuses its final
        // value. With percent 150, flat bonus 20 and attackTotal 100, the result is 100*150/100+20 =
        // 170, then cast to short.
        plr.attackTotal = (short)(plr.attackTotal * this.percentScales[Math.min(this.percentScales.length - 1, level)] / 100 + this.flatBonuses[Math.min(this.flatBonuses.length - 1, level)]);
        if (this.enabled)
        {
            // The bonus multiplies the value already scaled above. With 170 and ultimateBonus 10,
            // the result is 187.
            plr.attackTotal = (short)(plr.attackTotal * (100 + plr.ultimateBonus) / 100);
        }

        // 只执行属于当前阶段的指令；生命值耗尽后只执行类型23
        for (int effectIdx = 0; effectIdx < this.effects.length; effectIdx++)
        {
            // castFrame only grows, so a row whose frame has already passed never fires again for
            // this cast.
            short effectType = this.effects[effectIdx][0];
            if (this.effects[effectIdx][1] != plr.castFrame ||
                    plr.hp <= 0 && effectType != 23)
            {
                continue;
            }

            switch (effectType)
            {
            case 0:
                plr.setAction(this.effects[effectIdx][2]);
                break;
            case 5:
                short effectId = this.effects[effectIdx][2];
                int effectX = plr.posX + this.effects[effectIdx][3];
                int effectY = plr.posY + this.effects[effectIdx][4];
                short effectParam = this.effects[effectIdx][5];
                // The layer offset from MapView is added to posY to form the last argument of
                // scheduleOnce.
                short layerOffset = MapView.layerForIndex(this.effects[effectIdx][6]);
                ScheduleManager.scheduleOnce(effectX, effectY, effectId, effectParam, plr.posY + layerOffset);
                break;
            case 16:
                // The third argument comes from manaCosts at the clamped level.
                plr.setStatus(this.effects[effectIdx][2], this.effects[effectIdx][3], this.manaCosts[Math.min(this.manaCosts.length - 1, level)]);
                break;
            case 23:
                // Type 23 is the only type that still runs once hp is 0 or below, so a dying
                // caster still ends the skill. Clearing enabled here also skips applyEvent for
                // this frame.
                this.enabled = false;
                plr.skillId = -1;
                break;
            case 24:
                // 按朝向旋转偏移和速度分量
                int offsetX = 0;
                int offsetY = 0;
                int speedX = 0;
                int speedY = 0;
                // Facing 2 uses the offsets as given, facing 0 negates them, and facings 1 and 3
                // swap the axes. Offset (10, 0), for example, becomes (0, -10) at facing 1 and (0,
                // 10) at facing 3.
                switch (plr.facing)
                {
                case 0:
                    offsetX = -this.effects[effectIdx][2];
                    offsetY = -this.effects[effectIdx][3];
                    speedX = -this.effects[effectIdx][4];
                    speedY = -this.effects[effectIdx][5];
                    break;
                case 1:
                    offsetX = this.effects[effectIdx][3];
                    offsetY = -this.effects[effectIdx][2];
                    speedX = this.effects[effectIdx][5];
                    speedY = -this.effects[effectIdx][4];
                    break;
                case 2:
                    offsetX = this.effects[effectIdx][2];
                    offsetY = this.effects[effectIdx][3];
                    speedX = this.effects[effectIdx][4];
                    speedY = this.effects[effectIdx][5];
                    break;
                case 3:
                    offsetX = -this.effects[effectIdx][3];
                    offsetY = this.effects[effectIdx][2];
                    speedX = -this.effects[effectIdx][5];
                    speedY = this.effects[effectIdx][4];
                    break;
                }

                short projectileType = this.effects[effectIdx][6];
                short projectileAnim = this.effects[effectIdx][7];
                short projectileMode = this.effects[effectIdx][8];
                // The origin is the caster's horizontal centre, half its height above posY,
                // shifted by the rotated offset. Damage is attackTotal as scaled at the top of
                // this call.
                GameView.spawnProjectile(plr.side, plr.posX + plr.width / 2 + offsetX, plr.posY + plr.height / 2 * -1 + offsetY, speedX, speedY, projectileType, projectileAnim, plr.attackTotal, projectileMode, plr.getCritPercent());
                break;
            case 25:
                this.enabled = true;
                break;
            case 20:
                    // Phases 6 and 10 of applyEvent also write this flag.
                    GameView.flags[0] = this.effects[effectIdx][2] != 0;
                    break;
            case 21:
                    GameView.startScreenFlash(this.effects[effectIdx][3], this.effects[effectIdx][2]);
                    break;
            case 22:
                    GameView.shockFrames = this.effects[effectIdx][2];
                    break;
            }

        }

        if (this.enabled)
        {
            applyEvent(plr, plr.castFrame);
        }

        // castFrame advances even on frames where no row matched.
        plr.castFrame++;
    }

    /**
     * phase is the castFrame passed from applyEffects, and only enabled templates reach this
     * method, so these events fire at fixed frames of an enabled cast. Positions come from the
     * current view, not from the fighter.
     */
    void applyEvent(Fighter fighter, int phase)
    {
        switch (phase)
        {
        case 0:
            ScheduleManager.scheduleOnce(MapView.viewX + MapView.screenWidth / 2, MapView.viewY + 300, 34, 0, 2000);
            break;
        case 5:
            // overlayShown is set at phase 5 and cleared at phase 38, so it stays on between those
            // phases while the template is enabled.
            overlayShown = true;
            break;
        case 6:
            ScheduleManager.scheduleOnce(MapView.viewX + MapView.screenWidth / 2, MapView.viewY + 300 - 30, 0, 0, 2000);
            GameView.flags[0] = false;
            break;
        case 11:
            // The projectile has zero speed and takes the fighter's side, attackTotal and crit
            // percent.
            GameView.spawnProjectile(fighter.side, MapView.viewX + MapView.screenWidth / 2, MapView.viewY + 150 - 20, 0, 0, 7, 24, fighter.attackTotal, 0, fighter.getCritPercent());
            break;
        case 38:
            overlayShown = false;
            ScheduleManager.scheduleOnce(MapView.viewX + MapView.screenWidth / 2, MapView.viewY + 300, 35, 0, 2000);
            break;
        case 10:
                GameView.flags[0] = true;
                break;
        }
    }
}
