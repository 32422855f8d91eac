import java.util.Vector;

/**
 * Task system.
 *
 * A task's type decides how it progresses:
 *   - type 0   : completes the moment it is activated
 *   - type 1   : advances when a matching event is reported
 *   - type 2, 3: follow the count of a target item
 *
 * Each task also declares rewards.
 */
public final class EventList {

    // ------------------------------------------------------------------
    // Definitions (loaded once)
    // ------------------------------------------------------------------
    /** Two text fields per task */
    static String[][] taskStrings;
    /** [task][0..7] = type, slot, key, payload, subType, required, reward, extra */
    static short[][] taskData;
    /** Optional reward items: [task][e] = (packed item, count) pairs */
    static short[][] taskArgs;
    /** Live state (one byte per definition) */
    static byte[] taskStates;

    // Task styles
    public static final byte typeNone = 0;
    public static final byte typeTimed = 1;
    public static final byte typeTrigger = 2;
    public static final byte typeCondition = 3;
    public static final byte typeSpawn = 4;
    public static final byte typeEvent = 5;
    public static final byte typeCount = 6;
    public static final byte typeEnd = 7;

    // Item slots
    public static final byte slotLow = 0;
    public static final byte slotMid = 1;
    public static final byte slotHigh = 2;
    public static final byte slotTop = 3;

    public static final byte phaseStart = 0;
    public static final byte phaseRun = 1;
    public static final byte phaseStop = 2;
    public static final byte phaseEnd = 3;

    // Active runtime entries: { slot, taskIndex, progress }
    static Vector activeTasks = new Vector();

    // Runtime state values
    static final byte modeIdle = 0;
    static final byte modeActive = 1;
    static final byte modeDone = 2;

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    static void load(java.io.DataInputStream dataInputStream) {
        // Reads a task count, then for each task two length-prefixed UTF-8 strings, the eight
        // numeric fields in the widths below, and a reward list that is either the text "Null" or
        // comma-separated shorts. On an IOException the message is printed and the arrays keep
        // whatever was read up to that point.
        try {
            short num = dataInputStream.readShort();
            taskStrings = new String[num][2];
            taskData = new short[num][8];
            taskArgs = new short[num][];
            taskStates = new byte[num];
            for (int n = 0; n < num; n++) {
                byte[] u = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(u);
                taskStrings[n][0] = new String(u, "UTF-8");
                byte[] u2 = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(u2);
                taskStrings[n][1] = new String(u2, "UTF-8");
                taskData[n][0] = (short) dataInputStream.readByte(); // type
                taskData[n][1] = dataInputStream.readShort();          // slot
                taskData[n][2] = dataInputStream.readShort();          // key
                taskData[n][3] = dataInputStream.readShort();          // payload
                taskData[n][4] = (short) dataInputStream.readByte(); // subtype
                taskData[n][5] = (short) dataInputStream.readByte(); // required
                taskData[n][6] = dataInputStream.readShort();          // reward
                taskData[n][7] = dataInputStream.readShort();          // extra
                u = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(u);
                String s = new String(u, "UTF-8");
                // The literal "Null" leaves taskArgs[n] null, which completeTask treats as having
                // no reward items.
                if (!s.equals("Null")) {
                    String[] p = Config.split(s, ",");
                    taskArgs[n] = new short[p.length];
                    for (int i = 0; i < p.length; i++) {
                        taskArgs[n][i] = Short.parseShort(p[i]);
                    }
                }
            }
            return;
        } catch (java.io.IOException e) {
            System.out.println("load task error!");
        }
    }

    // ------------------------------------------------------------------
    // Activate / complete
    // ------------------------------------------------------------------

    /**
     * Activate a task. Instant tasks complete immediately; counter tasks
     * may jump straight to done if enough items are already held.
     */
    static void activateTask(int slot, int taskIndex) {
        // The entry is appended before the switch so that the counter branch can reach it through
        // lastElement.
        activeTasks.addElement(new short[]{(short) slot, (short) taskIndex, 0});
        taskStates[taskIndex] = 1;
        switch (taskData[taskIndex][0]) {
            case 0:
                // Type 0 is done as soon as it becomes active.
                taskStates[taskIndex] = 2;
                break;
            case 2:
            case 3:
                // counter-based: maybe already satisfied at activation time
                short w = GameView.countOf(
                        GameView.kindOf(taskData[taskIndex][3]),
                        GameView.indexOf(taskData[taskIndex][3]));
                if (w > 0) {
                    short[] ref = (short[]) activeTasks.lastElement();
                    // Progress is capped at the required count. With 5 required, holding 8 gives
                    // progress 5 and state done. Holding 3 gives progress 3 and the task stays
                    // active.
                    ref[2] = (short) Math.min(taskData[taskIndex][5], w);
                    if (ref[2] == taskData[taskIndex][5]) {
                        taskStates[ref[1]] = 2;
                    }
                }
                break;
            case 1:
            default:
                break;
        }
    }

    /** Pays rewards, marks the task done and removes entries already marked done. */
    static void completeTask(int slot, int taskIndex) {
        boolean giveReward = true;
        // Scans from the end and handles only the newest entry for this task. The break below
        // stops the loop after that entry.
        for (int k = activeTasks.size() - 1; k >= 0; k--) {
            if (((short[]) activeTasks.elementAt(k))[1] != taskIndex) {
                continue;
            }
            if (taskArgs[taskIndex] != null) {
                // each packed pair is (item, count); every item must fit before any is added
                for (int e = 0; giveReward && e < taskArgs[taskIndex].length; e = e + 2) {
                    giveReward = GameView.hasRoom(
                            GameView.kindOf(taskArgs[taskIndex][e]),
                            GameView.indexOf(taskArgs[taskIndex][e]),
                            taskArgs[taskIndex][e + 1]);
                }
                for (int e = 0; giveReward && e < taskArgs[taskIndex].length; e = e + 2) {
                    GameView.addItem(
                            GameView.kindOf(taskArgs[taskIndex][e]),
                            GameView.indexOf(taskArgs[taskIndex][e]),
                            taskArgs[taskIndex][e + 1],
                            true);
                }
            }
            if (giveReward) {
                switch (taskData[taskIndex][0]) {
                    case 2:
                    case 3:
                        // consume the requested item
                        GameView.removeItem(
                                GameView.kindOf(taskData[taskIndex][3]),
                                GameView.indexOf(taskData[taskIndex][3]),
                                taskData[taskIndex][5]);
                        break;
                }
                // base rewards
                GameView.addGold(taskData[taskIndex][6]);
                // On the first completion the state is still 2, so the entry stays. It is removed
                // only by a later call, made after the state below has become 3.
                if (taskStates[taskIndex] == 3) {
                    activeTasks.removeElementAt(k);
                }
            }
            break;
        }
        // If no entry matched, giveReward is still true, so the task is marked 3 without paying
        // anything.
        if (giveReward) {
            taskStates[taskIndex] = 3;
        }
    }

    // ------------------------------------------------------------------
    // Lookups
    // ------------------------------------------------------------------

    /** Returns the indices of the active entries whose slot matches. */
    static short[] findTaskIndices(int slot) {
        // This shares GameView.tempIndices, so whatever it held before is discarded. The result
        // holds positions in activeTasks, and those positions shift when entries are removed.
        GameView.tempIndices.removeAllElements();
        for (int k = 0; k < activeTasks.size(); k++) {
            if (((short[]) activeTasks.elementAt(k))[0] == slot) {
                GameView.tempIndices.addElement(k + "");
            }
        }
        short[] result = new short[GameView.tempIndices.size()];
        for (int t = 0; t < result.length; t++) {
            result[t] = Short.parseShort((String) GameView.tempIndices.elementAt(t));
        }
        return result;
    }

    // ------------------------------------------------------------------
    // Event reporting
    // ------------------------------------------------------------------

    /**
     * Event hook:
     *   type 1 tasks: advance when slot and key match
     *   type 3 tasks: grant one item when slot and key match, the task is
     *                 not done yet and its condition holds
     */
    static void onEvent(int slot, int value) {
        // The size is read once. Nothing in this loop adds or removes entries.
        int n = activeTasks.size();
        for (int i = 0; i < n; i++) {
            short[] progress = (short[]) activeTasks.elementAt(i);
            short[] def = taskData[progress[1]];
            if (taskStates[progress[1]] == 3) {
                continue; // paid: stays as it is
            }
            switch (def[0]) {
                case 1:
                    // A slot of -1 in the definition matches any slot. Progress rises by one per
                    // event up to the required count, so with 3 required it stops at 3.
                    if ((def[1] == slot || def[1] == -1) && def[2] == value) {
                        progress[2] = (short) Math.min(def[5], progress[2] + 1);
                        if (progress[2] == def[5]) {
                            taskStates[progress[1]] = 2;
                        }
                    }
                    break;
                case 3:
                    // Grants one payload item per matching event until the task reaches state 2.
                    if ((def[1] == slot || def[1] == -1)
                            && def[2] == value
                            && taskStates[progress[1]] != 2
                            && Painter.chance(def[4])) {
                        GameView.tryAdd(
                                GameView.kindOf(def[3]),
                                GameView.indexOf(def[3]), 1, true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** Adjusts counter-style tasks whose item matches the given kind and index. */
    static void onProgress(int kind, int index, int amount) {
        int n = activeTasks.size();
        for (int i = 0; i < n; i++) {
            short[] progress = (short[]) activeTasks.elementAt(i);
            short[] def = taskData[progress[1]];
            if (taskStates[progress[1]] == 3) {
                continue; // paid: stays as it is
            }
            switch (def[0]) {
                case 2:
                case 3:
                    // Kind and index must pack to the task's payload key.
                    if (def[3] == GameView.packKey(kind, index)) {
                        // The amount may be negative, and the result is clamped to 0..required.
                        // With 4 required, progress 3 and amount -5, progress becomes 0 and the
                        // task drops back to state 1. Done is therefore not permanent here.
                        progress[2] = (short) Math.min(def[5], progress[2] + amount);
                        progress[2] = (short) Math.max(0, progress[2]);
                        if (progress[2] == def[5]) {
                            taskStates[progress[1]] = 2;
                        } else {
                            taskStates[progress[1]] = 1;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
