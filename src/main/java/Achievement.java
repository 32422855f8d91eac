// 成就系统：五个分组的成就，每个成就有名字、描述和点数。
// 完成时累加点数，并把成就名字加入 MainCanvas.messageQueue。
// 最后一组按总点数或整组成就全部完成来领取。
public class Achievement {
    /**
     * Row indices into entries for the first four groups; the last group, index 4, has no constant
     * here and is the one isClaimable and refreshClaimable work on.
     */
    static final byte GROUP_INDEX_0 = 0;
    static final byte GROUP_INDEX_1 = 1;
    static final byte GROUP_INDEX_2 = 2;
    static final byte GROUP_INDEX_3 = 3;
    String name;
    String description;
    short points;
    boolean completed;
    /**
     * entries[group][item] mirrors names, descriptions and pointsTable; it stays null until
     * initEntries runs, so every other method here needs that call first.
     */
    static Achievement[][] entries;
    /**
     * completeEntry adds to this total for every group, including group 4 rewards, while
     * recalculateTotal rebuilds it from groups 0 to 3 only. Those four groups sum to
     * 340+560+530+330 = 1760 points, well within short range.
     */
    static short totalPoints;
    /**
     * These counters are only compared here with fixed thresholds in groups 1 and 2; initEntries
     * does not reset them. The largest threshold, 5000 kills, fits in a short.
     */
    static short openedChests;
    static short mimicsFound;
    static short healPotionsUsed;
    static short unusedCounter;
    static short ultimatesUsed;
    static short enemyKills;
    static short boxesBroken;
    static short levelsCleared;
    /**
     * When false, tryComplete returns false for every entry without checking anything.
     */
    static boolean enabled = true;
    /**
     * Written only by refreshClaimable.
     */
    static boolean anyClaimable = false;
    /**
     * names, descriptions and pointsTable are parallel, with row lengths 11, 13, 15, 6 and 16.
     * initEntries sizes each row from names, so a shorter row in either other table would throw
     * ArrayIndexOutOfBoundsException.
     */
    static String[][] names = {
        {"初出茅庐", "小有所成", "驾轻就熟", "技压群雄", "驱魔大师", "震古烁今", "一代传奇", "攻无不克", "坚不可摧", "必杀必中", "神出鬼没"},
        {"初涉魔道", "侵略如火", "不动如山", "套装", "武器迷", "盔甲狂", "武器大师", "盔甲达人", "盆满钵满", "富二代1", "富二代2", "富二代3", "富二代4"},
        {"淘金者1", "淘金者2", "淘金者3", "大发现", "虚不胜补", "原地复活", "刀刀致命", "一击必杀", "神技在手", "魔猎人1", "魔猎人2", "魔猎人3", "魔猎人4", "魔猎人5", "破坏王"},
        {"宝物猎人", "助人为乐", "幻影移形", "老好人", "魔兽杀手", "魔兽克星"},
        {"钢铁铠", "生命秘药", "银蛇护腕", "生命秘药", "生命秘药", "火焰头盔", "虎头刀", "生命秘药", "虎王刀", "圣魔武器2", "圣魔护腕", "生命秘药", "运动1", "运动2", "运动3", "黄泉镰刀"}
    };
    /**
     * Each doubled backslash in the source is a single backslash character inside the string.
     */
    static String[][] descriptions = {
        {"等级达到5\\级", "等级达到10\\级", "等级达到20\\级", "等级达到30\\级", "等级达到40\\级", "等级达到50\\级", "等级达到60\\级", "攻击达到\\3000", "防御达到\\1000", "暴击率达到\\50", "回避率达到\\40"},
        {"一只魔兽达\\到3星", "获得所有主\\动系魔兽", "获得所有被\\动系魔兽", "集齐一件套\\装", "收藏所有武\\器", "收藏所有防\\具", "收藏所有+3\\武器", "收藏所有+3\\防具", "金钱达到\\100000", "发送短信4\\元", "发送短信10\\元", "发送短信16\\元", "发送短信20\\元"},
        {"开启10个宝\\箱", "开启50个宝\\箱", "开启100个\\宝箱", "发现10个宝\\箱怪", "使用50个小\\红", "游戏中复活\\一次", "单发伤害达\\到999", "单发伤害达\\到9999", "使用100次\\必杀", "杀死50个敌\\人", "杀死200个\\敌人", "杀死600个\\敌人", "杀死2000个\\敌人", "杀死5000个\\敌人", "打破100个木\\箱"},
        {"打败所有的\\宝箱守卫", "完成一个支\\线任务", "开启所有的\\传送点", "完成所有的\\支线任务", "完成封魔塔\\4层", "完成封魔塔\\7层"},
        {"成就点达到\\20", "成就点达到\\50", "成就点达到\\100", "成就点达到\\200", "成就点达到\\300", "成就点达到\\400", "成就点达到\\500", "成就点达到\\600", "成就点达到\\700", "成就点达到\\800", "成就点达到\\900", "成就点达到\\1000", "完成所有的\\成长成就", "完成所有的\\收集成就", "完成所有的\\任务成就", "完成所有的\\行动成就"}
    };
    /**
     * In group 4, items 0 to 11 use their points both as the isClaimable threshold and as the
     * amount completeEntry adds; items 12 to 15 carry 0 and depend on whole-group completion.
     */
    static short[][] pointsTable = {
        {10, 10, 20, 30, 40, 50, 60, 30, 30, 30, 30},
        {20, 40, 40, 20, 30, 50, 40, 60, 60, 20, 40, 60, 80},
        {20, 30, 40, 40, 30, 30, 20, 30, 40, 10, 20, 40, 60, 80, 40},
        {50, 30, 50, 60, 50, 90},
        {20, 50, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 0, 0, 0, 0}
    };
    /**
     * Has 16 entries, the same count as the last group.
     */
    static short[] iconIds = {1108, 4, 1112, 4, 4, 1095, 1049, 4, 1053, 1103, 9, 21, 1132, 1136, 1140, 1128};

    // 按名称表重建所有分类的Achievement条目并将总点数清零。
    public static void initEntries() {
        // Every entry starts uncompleted, so the total is zeroed to match.
        totalPoints = 0;
        entries = new Achievement[5][];
        for (int groupIndex = 0; groupIndex < entries.length; groupIndex++) {
            entries[groupIndex] = new Achievement[names[groupIndex].length];
            for (int itemIndex = 0; itemIndex < entries[groupIndex].length; itemIndex++) {
                entries[groupIndex][itemIndex] = new Achievement();
                entries[groupIndex][itemIndex].name = names[groupIndex][itemIndex];
                entries[groupIndex][itemIndex].description = descriptions[groupIndex][itemIndex];
                entries[groupIndex][itemIndex].points = pointsTable[groupIndex][itemIndex];
                entries[groupIndex][itemIndex].completed = false;
            }
        }
    }

    // 重新累计除最后一组之外所有已完成成就的点数。
    public static void recalculateTotal() {
        totalPoints = 0;
        // Stopping at entries.length - 1 leaves out group 4, so claimed rewards never feed back
        // into the total that gates them.
        for (int groupIndex = 0; groupIndex < entries.length - 1; groupIndex++) {
            for (int itemIndex = 0; itemIndex < entries[groupIndex].length; itemIndex++) {
                if (entries[groupIndex][itemIndex].completed) {
                    totalPoints += entries[groupIndex][itemIndex].points;
                }
            }
        }
    }

    /**
     * 标记指定条目为已完成，累加点数，并把成就名字加入消息队列。
     */
    public static void completeEntry(int groupIndex, int itemIndex) {
        (entries[groupIndex][itemIndex]).completed = true;
        // No completed check happens here, so a second call would add the points again;
        // tryComplete returns early for completed entries before it reaches this call.
        totalPoints += (entries[groupIndex][itemIndex]).points;
        // 通知玩家达成了该成就
        MainCanvas.messageQueue.addElement(entries[groupIndex][itemIndex].name);
    }

    /**
     * 检查指定成就的完成条件；满足时调用 completeEntry 并返回 true。
     * 已完成、Config.flags[2] 为 0 或未启用时返回 false。
     */
    public static boolean tryComplete(int groupIndex, int itemIndex) {
        if ((entries[groupIndex][itemIndex]).completed || Config.flags[2] == 0 || ! enabled) {
            return false;
        }

        // flag starts true, so any item with no case below completes on the first call that passes
        // the guard; this covers group 2 items 5 to 7 and every group 4 item.
        boolean flag = true;
        Fighter hero = GameView.actors[0];
        switch (groupIndex) {
            case 0:
                switch (itemIndex) {
                    default:
                        // Covers items 0 to 6 of group 0; item 3, for example, needs level 30.
                        byte[] levelReqs = {5, 10, 20, 30, 40, 50, 60};
                        flag = (hero.level >= levelReqs[itemIndex]);
                        break;
                    case 7:
                        flag = (hero.attackPower >= 3000);
                        break;
                    case 8:
                        flag = (hero.defensePower >= 1000);
                        break;
                    case 9:
                        flag = (hero.critPercent >= 50);
                        break;
                    case 10:
                        flag = (hero.dodge >= 40);
                        break;
                }
                break;

            case 1:
                switch (itemIndex) {
                    case 0:
                        // 初涉魔道 - 主动表中是否有一项状态为2
                        flag = false;
                        // This loop stops before the last row of skillTable, while the passive
                        // scan below covers every row.
                        for (int skillIdx = 0; skillIdx < hero.skillTable.length - 1; skillIdx++) {
                            if (hero.skillTable[skillIdx][1] == 2) {
                                flag = true;
                                break;
                            }
                        }
                        // 再查被动表
                        for (int failedFlagIdx = 0; ! flag && failedFlagIdx < hero.passiveTable.length; failedFlagIdx++) {
                            if (hero.passiveTable[failedFlagIdx][1] == 2) {
                                flag = true;
                                break;
                            }
                        }
                        break;
                    case 1:
                        // 侵略如火 - 主动表每一项第三列都不为0
                        for (int skillIdx = 0; skillIdx < hero.skillTable.length - 1; skillIdx++) {
                            if (hero.skillTable[skillIdx][2] == 0) {
                                flag = false;
                                break;
                            }
                        }
                        break;
                    case 2:
                        // 不动如山 - 被动表每一项第三列都不为0
                        for (int failedFlagIdx = 0; failedFlagIdx < hero.passiveTable.length; failedFlagIdx++) {
                            if (hero.passiveTable[failedFlagIdx][2] == 0) {
                                flag = false;
                                break;
                            }
                        }
                        break;
                    case 3:
                        // 套装 - 查是否有套装装备
                        flag = hero.setBonus;
                        break;
                    case 4:
                        // 武器迷 - 查所有武器是否收藏
                        flag = allOfKindDone(0);
                        break;
                    case 5:
                        // 盔甲狂 - 查所有防具是否收藏
                        flag = allOfKindDone(1);
                        break;
                    case 6:
                        // 武器大师 - 查所有+3武器是否收藏
                        flag = allVariantsDone(0);
                        break;
                    case 7:
                        // 盔甲达人 - 查所有+3防具是否收藏
                        flag = allVariantsDone(1);
                        break;
                    case 8:
                        // 盆满钵满 - 查金币是否 >= 100000
                        flag = (GameView.gold >= 100000);
                        break;
                    case 9:
                        // Items 9 to 12 use levelsCleared thresholds of 4, 10, 16 and 20 in turn.
                        flag = (Achievement.levelsCleared >= 4);
                        break;
                    case 10:
                        flag = (Achievement.levelsCleared >= 10);
                        break;
                    case 11:
                        flag = (Achievement.levelsCleared >= 16);
                        break;
                    case 12:
                        flag = (Achievement.levelsCleared >= 20);
                        break;
                }
                break;

            case 2:
                switch (itemIndex) {
                    case 0:
                        // openedChests counts opened chests (ScriptRunner OP_SAVE) for items 0 to 2,
                        // enemyKills counts kills (Fighter.die) for items 9 to 13.
                        flag = (Achievement.openedChests >= 10);
                        break;
                    case 1:
                        flag = (Achievement.openedChests >= 50);
                        break;
                    case 2:
                        flag = (Achievement.openedChests >= 100);
                        break;
                    case 3:
                        flag = (Achievement.mimicsFound >= 10);
                        break;
                    case 4:
                        flag = (Achievement.healPotionsUsed >= 50);
                        break;
                    case 8:
                        flag = (Achievement.ultimatesUsed >= 100);
                        break;
                    case 9:
                        flag = (Achievement.enemyKills >= 50);
                        break;
                    case 10:
                        flag = (Achievement.enemyKills >= 200);
                        break;
                    case 11:
                        flag = (Achievement.enemyKills >= 600);
                        break;
                    case 12:
                        flag = (Achievement.enemyKills >= 2000);
                        break;
                    case 13:
                        flag = (Achievement.enemyKills >= 5000);
                        break;
                    case 14:
                        flag = (Achievement.boxesBroken >= 100);
                        break;
                }
                break;
            case 3:
                switch (itemIndex) {
                    case 0:
                        // All seven listed flags must be non-zero.
                        byte[] guardFlags = {63, 65, 67, 69, 71, 73, 75};
                        for (int flagIdx = 0; flagIdx < guardFlags.length; flagIdx++) {
                            if (Config.flags[guardFlags[flagIdx]] == 0) {
                                flag = false;
                                break;
                            }
                        }
                        break;
                    case 1:
                        flag = false;
                        // Here one listed flag equal to exactly 1 is enough, unlike the non-zero
                        // checks used by the other cases of this group.
                        short[] questFlags = {307, 310, 311, 312, 318, 321, 329};
                        for (int flagIdx = 0; flagIdx < questFlags.length; flagIdx++) {
                            if (Config.flags[questFlags[flagIdx]] == 1) {
                                flag = true;
                                break;
                            }
                        }
                        break;
                    case 2:
                        // Flags 100 to 114 inclusive must all be non-zero.
                        for (int flagId = 100; flagId < 115; flagId++) {
                            if (Config.flags[flagId] == 0) {
                                flag = false;
                                break;
                            }
                        }
                        break;
                    case 3:
                        short[] requiredQuestFlags = {307, 318, 321, 329};
                        for (int flagIdx = 0; flagIdx < requiredQuestFlags.length; flagIdx++) {
                            if (Config.flags[requiredQuestFlags[flagIdx]] == 0) {
                                flag = false;
                                break;
                            }
                        }
                        // Besides the four required flags, at least one of flags 310, 311 and 312
                        // must be non-zero.
                        if (Config.flags[310] == 0 && Config.flags[311] == 0 && Config.flags[312] == 0) {
                            flag = false;
                        }
                        break;
                    case 4:
                        flag = (Config.flags[119] == 1);
                        break;
                    case 5:
                        flag = (Config.flags[120] == 1);
                        break;
                }
                break;
        }

        if (flag) {
            // 标记为已完成并自动加分
            completeEntry(groupIndex, itemIndex);
        }

        return flag;
    }

    // 按 state 分组检查同类装备：每组中至少有一件在背包里或已装备。
    private static boolean allOfKindDone(int equipType) {
        // Items of one kind are expected in runs of the same state that sit next to each other
        // in the equipment list. result records whether the current run has at least one item in
        // the bag or equipped. When the next run begins, a run with no such item makes the method
        // return false.
        boolean result = true;
        // -1 is taken to differ from every real state, so the first matching item always starts
        // a new run.
        byte lastValue = -1;
        Fighter fighter = GameView.actors[0];
        // Both collection checks scan GameView.equipments indices 0 to 103.
        for (int equId = 0; equId < 104; equId++) {
            Sprite equipment = GameView.equipments[equId];
            // equipType 0 keeps items whose direction is 0, equipType 1 keeps the rest, and items
            // with kind 0 are skipped in both cases.
            if ((equipType != 0 || equipment.direction == 0)
                    && (equipType != 1 || equipment.direction != 0)
                    && equipment.kind != 0) {
                // Runs are keyed on the level field; once a run is satisfied, its remaining items
                // are skipped.
                if (equipment.level == lastValue) {
                    if (result) {
                        continue;
                    }
                } else {
                    // Example: levels 1, 1, 2 where only the second item is owned: the first run
                    // becomes true, the third item opens a new run, and if it is neither owned nor
                    // equipped the loop ends with result false.
                    if (!result) {
                        return false;
                    }
                    result = false;
                    lastValue = equipment.level;
                }

                // An item counts when GameView.countOf(1, equId) is positive or when a non-null
                // equips slot resolves to equId through GameView.indexOf.
                if (GameView.countOf(1, equId) <= 0) {
                    for (int i = 0; i < fighter.equips.length; i++) {
                        if (fighter.equips[i] != null && GameView.indexOf(fighter.equips[i][1]) == equId) {
                            result = true;
                            break;
                        }
                    }
                    continue;
                }
                result = true;
            }
        }
        // No later run follows the last one, so its outcome is returned here.
        return result;
    }

    // 检查所有名字以"+3"结尾的同类装备是否都在背包里或已装备。
    private static boolean allVariantsDone(int equipType) {
        Fighter fighter = GameView.actors[0];
        for (int equId = 0; equId < 104; equId++) {
            Sprite equipment = GameView.equipments[equId];
            if ((equipType != 0 || equipment.direction == 0)
                    && (equipType != 1 || equipment.direction != 0)
                    && equipment.name.endsWith("+3")
                    && GameView.countOf(1, equId) <= 0) {
                // The match test comes before the last-index test, so a match in the final slot
                // still passes. If fighter.equips is empty this loop never runs, and an item
                // missing from the bag does not cause false.
                for (int i = 0; i < fighter.equips.length; i++) {
                    if (fighter.equips[i] != null && GameView.indexOf(fighter.equips[i][1]) == equId) {
                        break;
                    }
                    if (i == fighter.equips.length - 1) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 判定最后一组中指定条目是否可以领取。
     * 若已完成返回false；若 index<=11 则判定总点数是否达到该条目的点数；
     * 否则判定对应分组的所有成就是否全部完成。
     */
    public static boolean isClaimable(int index) {
        // A claimed entry never reports claimable again.
        if ((entries[4][index]).completed) {
            return false;
        }
        if (index <= 11) {
            // Index 2, for example, needs totalPoints of at least 100.
            return totalPoints >= (Achievement.entries[4][index]).points;
        }

        // Indices 12 to 15 map to groups 0 to 3, so index 14 needs every entry of group 2
        // completed.
        for (int i = 0; i < entries[index - 12].length; i++) {
            if ((entries[index - 12][i]).completed) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Scans group 4 in index order and stops at the first claimable entry; anyClaimable stays
     * false when none qualifies.
     */
    public static void refreshClaimable() {
        anyClaimable = false;
        for (int index = 0; index < (entries[4]).length; index++) {
            if (isClaimable(index)) {
                anyClaimable = true;
                break;
            }
        }
    }
}
