/*
 * Persists the game in one record store: records 1 and 2 hold the two save slots and record 3
 * holds data shared by all slots. initStore seeds an empty store with those records, and
 * saveGameData and loadGameData write and read record 3. runAction saves a slot: action 1 or 2
 * captures the summary, 3 opens the store, and 4 writes the slot and closes it, so 3 must come
 * before 4. loadSlot reads a slot back into the staging arrays; applyState and storeState move
 * staged state to and from a fighter.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

public final class SaveStore {
    static final String recordStoreName = "sg_smzj";

    /**
     * The slot number plus one is its record id: slot 0 is record 1, slot 1 is record 2.
     */
    static final byte slotCount = 2;
    static RecordStore store;

    /**
     * Per-slot summaries, filled by captureSlot before saving or by the header part of loadSlot,
     * which reads them even when loadGlobals is false.
     */
    static byte[][] slotDates = new byte[slotCount][4];
    static short[][] slotRoles = new short[slotCount][];
    static byte[][] slotLevels = new byte[slotCount][];
    static String[] slotNames = new String[slotCount];

    /**
     * Map position and facing kept from the last loadSlot with globals; action 4 writes these, not
     * GameView's target fields.
     */
    static int savedMapX;
    static int savedMapY;
    static short savedMapFacing;

    /**
     * Number of fighters whose full state a slot records; every staging array is sized by it.
     */
    static final int fighterCount = 1;
    /**
     * Staging area for fighter stats between loadSlot and applyState. The nine entries are level,
     * hp, mp, gauge, exp, growthAtk, growthDef, growthHp and growthMp, in the order runAction
     * writes them.
     */
    static short[][] stagedStats = new short[fighterCount][9];
    /**
     * Tables staged by loadSlot or storeState until applyState hands them to a fighter.
     */
    static short[][][] stagedEquips = new short[fighterCount][][];
    static short[][][] stagedSkills = new short[fighterCount][][];
    static short[][][] stagedPassives = new short[fighterCount][][];
    static short[][][] stagedEffects = new short[fighterCount][][];
    /**
     * Three slot shorts per fighter, in the order action 4 writes them.
     */
    static short[][] stagedSlots = new short[fighterCount][3];

    static void captureSlot(int slot) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so adding one stores months as 1 to 12.
        slotDates[slot][0] = (byte)(calendar.get(Calendar.MONTH) + 1);
        slotDates[slot][1] = (byte)calendar.get(Calendar.DAY_OF_MONTH);
        slotDates[slot][2] = (byte)calendar.get(Calendar.HOUR_OF_DAY);
        slotDates[slot][3] = (byte)calendar.get(Calendar.MINUTE);

        // This shares the array with GameView instead of copying it, so later changes to
        // roleIds show up in the summary.
        slotRoles[slot] = GameView.roleIds;
        // Levels are read through actors[roleIds[i]], so every role id must be a valid actors
        // index.
        slotLevels[slot] = new byte[GameView.roleIds.length];

        int actorIndex = 0;
        while (actorIndex < GameView.roleIds.length) {
            slotLevels[slot][actorIndex] = GameView.actors[GameView.roleIds[actorIndex]].level;
            actorIndex++;
        }

        slotNames[slot] = GameView.camera.bannerText;
    }

    /**
     * Opening with true creates the store if it does not exist. Any failure is swallowed and
     * leaves store unchanged.
     */
    private static void openStore() {
        try {
            store = RecordStore.openRecordStore(recordStoreName, true);
        } catch (Exception e) { }
    }

    /**
     * Errors, such as closing a store that is not open, are ignored.
     */
    private static void closeStore() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Only when the store has no records, adds two 4-byte zero slot placeholders and then the
     * sentCount bytes; in a new store these get ids 1, 2 and 3, since record ids start at 1.
     */
    public static void initStore() {
        openStore();
        try {
            if (store.getNumRecords() < 1) {
                byte[] zeroRecord = { 0, 0, 0, 0 };
                store.addRecord(zeroRecord, 0, zeroRecord.length);
                store.addRecord(zeroRecord, 0, zeroRecord.length);
                store.addRecord(SmsPaymentScreen.sentCount, 0, SmsPaymentScreen.sentCount.length);
            }
        } catch (Exception e) { }
        closeStore();
    }

    /**
     * Reads record 3 in the order saveGameData writes it: sentCount bytes (in.read fills at most
     * its length), completion flags of achievement categories 0 to 3, then eight counter shorts.
     * Errors are swallowed, and fields read before the error keep their new values.
     */
    static void loadGameData() {
        openStore();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(3)));
            in.read(SmsPaymentScreen.sentCount);

            int categoryIndex = 0;

            while (categoryIndex < 4) {
                int entryIndex = 0;
                while (entryIndex < Achievement.entries[categoryIndex].length) {
                    Achievement.entries[categoryIndex][entryIndex].completed = in.readBoolean();
                    entryIndex++;
                }
                categoryIndex++;
            }

            Achievement.openedChests = in.readShort();
            Achievement.mimicsFound = in.readShort();
            Achievement.healPotionsUsed = in.readShort();
            Achievement.unusedCounter = in.readShort();
            Achievement.ultimatesUsed = in.readShort();
            Achievement.enemyKills = in.readShort();
            Achievement.boxesBroken = in.readShort();
            Achievement.levelsCleared = in.readShort();

            // The total is recomputed only after every flag and counter has been read.
            Achievement.recalculateTotal();

            in.close();
        } catch (Exception e) { }
        closeStore();
    }

    /**
     * Builds record 3 in memory and replaces it; category 4 achievements are left out because each
     * slot stores its own. Writing needs record 3 to exist, which initStore ensures; errors are
     * swallowed.
     */
    public static void saveGameData() {
        openStore();
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);

        try {
            out.write(SmsPaymentScreen.sentCount);

            int categoryIndex = 0;
            while (categoryIndex < 4) {
                int entryIndex = 0;
                while (entryIndex < Achievement.entries[categoryIndex].length) {
                    out.writeBoolean(Achievement.entries[categoryIndex][entryIndex].completed);
                    entryIndex++;
                }
                categoryIndex++;
            }

            out.writeShort(Achievement.openedChests);
            out.writeShort(Achievement.mimicsFound);
            out.writeShort(Achievement.healPotionsUsed);
            out.writeShort(Achievement.unusedCounter);
            out.writeShort(Achievement.ultimatesUsed);
            out.writeShort(Achievement.enemyKills);
            out.writeShort(Achievement.boxesBroken);
            out.writeShort(Achievement.levelsCleared);

            byte[] data = byteOut.toByteArray();
            store.setRecord(3, data, 0, data.length);

            byteOut.close();
            out.close();
        } catch (Exception e) { }
        closeStore();
    }

    /**
     * Returns true only for action 8; actions 1 to 4 and any other value return false whether or
     * not they succeed.
     */
    static boolean runAction(int slot, int action) {
        DataOutputStream out;

        switch (action) {
            case 1:
                saveGameData();
                // falls through to capture the slot as well
            case 2:
                // Hands the current actor's position, facing and active flag to GameView.setTarget
                // before the summary is captured.
                GameView.setTarget(GameView.actors[GameView.currentActor].posX, GameView.actors[GameView.currentActor].posY, GameView.actors[GameView.currentActor].facing, GameView.actors[GameView.currentActor].active);
                captureSlot(slot);
                break;
            case 3:
                openStore();
                break;
            case 4:
                // expects the store to have been opened by action 3
                try {
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    out = new DataOutputStream(byteOut);

                    // Slot layout starts with 4 date bytes, a role count byte, one short per role,
                    // one level byte per role, the UTF banner, 400 flag bytes and map x, y and
                    // facing. A count written as a byte reads back negative in loadSlot above 127.
                    int dateIndex = 0;
                    while (dateIndex < slotDates[slot].length) {
                        out.writeByte(slotDates[slot][dateIndex]);
                        dateIndex++;
                    }

                    out.writeByte(slotRoles[slot].length);
                    int itemIndex = 0;
                    while (itemIndex < slotRoles[slot].length) {
                        out.writeShort(slotRoles[slot][itemIndex]);
                        itemIndex++;
                    }

                    int levelIndex = 0;
                    while (levelIndex < slotLevels[slot].length) {
                        out.writeByte(slotLevels[slot][levelIndex]);
                        levelIndex++;
                    }

                    out.writeUTF(slotNames[slot]);

                    int settingIndex = 0;
                    while (settingIndex < 400) {
                        out.writeByte(Config.flags[settingIndex]);
                        settingIndex++;
                    }

                    out.writeShort(savedMapX);
                    out.writeShort(savedMapY);
                    out.writeShort(savedMapFacing);

                    out.writeBoolean(GameView.targetCollides);
                    out.writeByte(GameView.currentActor);
                    out.writeByte(GameView.scriptId);

                    // Events go out as a count, then each event's shorts followed by its task
                    // state byte.
                    short eventCount = (short)EventList.activeTasks.size();
                    out.writeShort(eventCount);

                    int eventIndex = 0;
                    while (eventIndex < eventCount) {
                        short[] event = (short[])EventList.activeTasks.elementAt(eventIndex);
                        int eventFieldIndex = 0;
                        // loadSlot reads back exactly three shorts per event, so every event array
                        // must have length 3. event[1] also indexes taskStates.
                        while (eventFieldIndex < event.length) {
                            out.writeShort(event[eventFieldIndex]);
                            eventFieldIndex++;
                        }
                        out.writeByte(EventList.taskStates[event[1]]);
                        eventIndex++;
                    }

                    out.writeInt(GameView.gold);
                    out.writeByte(MapView.markerType);
                    out.writeShort(MapView.markerPosX);
                    out.writeShort(MapView.markerPosY);
                    out.writeByte(MapView.mapTotal);

                    // The slots Vector is copied into an array for writeShortTable, so each
                    // element must be a short[].
                    short[][] slotsArray = new short[GameView.slots.size()][];
                    GameView.slots.copyInto(slotsArray);
                    writeShortTable(out, slotsArray);

                    // Category 4 achievements are stored per slot rather than in record 3.
                    int achievementIndex = 0;
                    while (achievementIndex < Achievement.entries[4].length) {
                        out.writeBoolean(Achievement.entries[4][achievementIndex].completed);
                        achievementIndex++;
                    }

                    // roleIds go out again as single bytes, unlike the shorts in the header, so
                    // ids must lie in -128 to 127 to survive; loadSlot restores the party from
                    // this copy.
                    out.writeByte(GameView.roleIds.length);
                    int roleIndex = 0;
                    while (roleIndex < GameView.roleIds.length) {
                        out.writeByte(GameView.roleIds[roleIndex]);
                        roleIndex++;
                    }

                    int actorIndex = 0;
                    // The nine shorts are in stagedStats order, followed by four tables and three
                    // slot shorts. Because fighterCount is 1, only actors[0] is written.
                    while (actorIndex < fighterCount) {
                        out.writeShort(GameView.actors[actorIndex].level);
                        out.writeShort(GameView.actors[actorIndex].hp);
                        out.writeShort(GameView.actors[actorIndex].mp);
                        out.writeShort(GameView.actors[actorIndex].gauge);
                        out.writeShort(GameView.actors[actorIndex].exp);
                        out.writeShort(GameView.actors[actorIndex].growthAtk);
                        out.writeShort(GameView.actors[actorIndex].growthDef);
                        out.writeShort(GameView.actors[actorIndex].growthHp);
                        out.writeShort(GameView.actors[actorIndex].growthMp);

                        writeShortTable(out, GameView.actors[actorIndex].equips);
                        writeShortTable(out, GameView.actors[actorIndex].skillTable);
                        writeShortTable(out, GameView.actors[actorIndex].passiveTable);
                        writeShortTable(out, GameView.actors[actorIndex].statusEffects);

                        int actorSlotIndex = 0;
                        while (actorSlotIndex < 3) {
                            out.writeShort(GameView.actors[actorIndex].slots[actorSlotIndex]);
                            actorSlotIndex++;
                        }
                        actorIndex++;
                    }

                    byte[] data = byteOut.toByteArray();
                    byteOut.close();
                    out.close();

                    // setRecord fails when the slot record does not exist yet; addRecord then
                    // appends the data under the next record id.
                    try {
                        store.setRecord(slot + 1, data, 0, data.length);
                    } catch (Exception e) {
                        store.addRecord(data, 0, data.length);
                    }
                    // Closes the store that action 3 opened.
                    store.closeRecordStore();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            // Action 8 returns true without touching the store.
            case 8:
                return true;
        }
        return false;
    }

    /**
     * Writes a length byte, then for each row a length byte and its shorts; a null table or null
     * row is written as length 0. Example: {{5, 6}, null} becomes bytes 2, 2, shorts 5, 6, then
     * byte 0.
     */
    private static void writeShortTable(DataOutputStream out, short[][] table) throws IOException {
        if (table != null) {
            out.writeByte(table.length);
            int index = 0;
            while (index < table.length) {
                if (table[index] != null) {
                    out.writeByte(table[index].length);
                    int columnIndex = 0;
                    while (columnIndex < table[index].length) {
                        out.writeShort(table[index][columnIndex]);
                        columnIndex++;
                    }
                } else {
                    out.writeByte(0);
                }
                index++;
            }
        } else {
            out.writeByte(0);
        }
    }

    /**
     * Mirrors writeShortTable: a length of 0 yields null, so an empty table or empty row reads
     * back as null, not as a zero-length array. A length above 127 reads back negative and the
     * allocation throws.
     */
    private static short[][] readShortTable(DataInputStream in) throws IOException {
        short[][] table = null;
        byte length = in.readByte();

        if (length != 0) {
            table = new short[length][];
            int index = 0;
            while (index < table.length) {
                byte rowLength = in.readByte();
                if (rowLength != 0) {
                    table[index] = new short[rowLength];
                    int columnIndex = 0;
                    while (columnIndex < table[index].length) {
                        table[index][columnIndex] = in.readShort();
                        columnIndex++;
                    }
                }
                index++;
            }
        }
        return table;
    }

    /**
     * Always refreshes the slot summary; with loadGlobals it also restores flags, position,
     * events, gold, the map marker, bag slots, category 4 achievements, the party and staged
     * fighter state. Any error returns false; a 4-byte placeholder from initStore ends after the
     * date, so reading the role count throws EOFException.
     */
    static boolean loadSlot(int slot, boolean loadGlobals) {
        try {
            openStore();
            ByteArrayInputStream byteIn = new ByteArrayInputStream(store.getRecord(slot + 1));
            DataInputStream in = new DataInputStream(byteIn);

            int dateIndex = 0;
            while (dateIndex < slotDates[slot].length) {
                slotDates[slot][dateIndex] = in.readByte();
                dateIndex++;
            }

            byte itemCount = in.readByte();
            slotRoles[slot] = new short[itemCount];
            slotLevels[slot] = new byte[itemCount];

            int itemIndex = 0;
            while (itemIndex < slotRoles[slot].length) {
                slotRoles[slot][itemIndex] = in.readShort();
                itemIndex++;
            }

            int levelIndex = 0;
            while (levelIndex < slotLevels[slot].length) {
                slotLevels[slot][levelIndex] = in.readByte();
                levelIndex++;
            }

            slotNames[slot] = in.readUTF();

            if (loadGlobals) {
                // The flags are replaced by a fresh 400-byte array before reading.
                Config.flags = new byte[400];

                int settingIndex = 0;
                while (settingIndex < 400) {
                    Config.flags[settingIndex] = in.readByte();
                    settingIndex++;
                }

                // Each position value goes both to GameView's target and to the saved copy, so a
                // later action 4 writes it back unchanged.
                GameView.targetX = in.readShort();
                savedMapX = GameView.targetX;

                GameView.targetY = in.readShort();
                savedMapY = GameView.targetY;

                GameView.targetZ = in.readShort();
                savedMapFacing = GameView.targetZ;

                GameView.targetCollides = in.readBoolean();
                GameView.currentActor = in.readByte();
                GameView.scriptId = in.readByte();

                // Replaces the event list and the task states entirely.
                EventList.activeTasks.removeAllElements();
                // A new array of the same length zeroes every task state; only the states of saved
                // events are set again.
                EventList.taskStates = new byte[EventList.taskStates.length];
                short eventCount = in.readShort();

                int eventIndex = 0;
                while (eventIndex < eventCount) {
                    // Exactly three shorts per event, and event[1] must be a valid taskStates
                    // index.
                    short[] event = new short[3];
                    int eventFieldIndex = 0;
                    while (eventFieldIndex < event.length) {
                        event[eventFieldIndex] = in.readShort();
                        eventFieldIndex++;
                    }
                    EventList.activeTasks.addElement(event);
                    EventList.taskStates[event[1]] = in.readByte();
                    eventIndex++;
                }

                GameView.gold = in.readInt();
                MapView.markerType = in.readByte();
                MapView.markerPosX = in.readShort();
                MapView.markerPosY = in.readShort();
                MapView.mapTotal = in.readByte();

                short[][] slotsArray = readShortTable(in);
                // The bag is cleared even when the stored table is null, leaving it empty.
                GameView.slots.removeAllElements();

                if (slotsArray != null) {
                    int slotIndex = 0;
                    while (slotIndex < slotsArray.length) {
                        GameView.slots.addElement(slotsArray[slotIndex]);
                        slotIndex++;
                    }
                }

                // refreshStats runs after the bag slots are restored and before the achievements
                // and party are read.
                GameView.refreshStats(0, 0);

                int achievementIndex = 0;
                while (achievementIndex < Achievement.entries[4].length) {
                    Achievement.entries[4][achievementIndex].completed = in.readBoolean();
                    achievementIndex++;
                }

                GameView.roleIds = new short[in.readByte()];
                int roleIndex = 0;
                while (roleIndex < GameView.roleIds.length) {
                    GameView.roleIds[roleIndex] = in.readByte();
                    roleIndex++;
                }

                int actorIndex = 0;
                while (actorIndex < fighterCount) {
                    int statIndex = 0;
                    // Stats go only into the staging arrays; a fighter receives them when
                    // applyState is called.
                    while (statIndex < stagedStats[actorIndex].length) {
                        stagedStats[actorIndex][statIndex] = in.readShort();
                        statIndex++;
                    }

                    stagedEquips[actorIndex] = readShortTable(in);
                    stagedSkills[actorIndex] = readShortTable(in);
                    stagedPassives[actorIndex] = readShortTable(in);
                    stagedEffects[actorIndex] = readShortTable(in);

                    int actorSlotIndex = 0;
                    while (actorSlotIndex < 3) {
                        stagedSlots[actorIndex][actorSlotIndex] = in.readShort();
                        actorSlotIndex++;
                    }
                    actorIndex++;
                }

                // hardMode follows flag 2 of the freshly loaded flags.
                GameView.hardMode = Config.flags[2] == 1;
            }

            byteIn.close();
            in.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            closeStore();
            return false;
        }
    }

    /**
     * Copies staged slot data onto the fighter. recalc runs between the base stats and the current
     * hp, mp, gauge and exp, so it does not overwrite the loaded current values. The tables are
     * shared, not copied.
     */
    static void applyState(Fighter fighter) {
        // fighter.slot indexes the staging arrays, which hold fighterCount entries, so only slot 0
        // is in range.
        int index = fighter.slot;
        // The staged short is narrowed to byte, so levels outside -128 to 127 wrap.
        fighter.level = (byte)stagedStats[index][0];
        fighter.equips = stagedEquips[index];
        fighter.skillTable = stagedSkills[index];
        fighter.passiveTable = stagedPassives[index];
        fighter.statusEffects = stagedEffects[index];
        fighter.slots = stagedSlots[index];
        fighter.growthAtk = stagedStats[index][5];
        fighter.growthDef = stagedStats[index][6];
        fighter.growthHp = stagedStats[index][7];
        fighter.growthMp = stagedStats[index][8];
        fighter.recalc();
        fighter.hp = stagedStats[index][1];
        fighter.mp = stagedStats[index][2];
        fighter.gauge = stagedStats[index][3];
        fighter.exp = stagedStats[index][4];
        fighter.buildPartImages();

        // When GameView.actorsFrozen is set, the loaded fighter is put into action -6.
        if (GameView.actorsFrozen) {
            fighter.setAction(-6);
        }
    }

    /**
     * Copies a live fighter into the staging arrays in applyState's layout; the tables and slots
     * are shared references, not copies.
     */
    static void storeState(Fighter fighter) {
        int index = fighter.slot;

        stagedStats[index][0] = fighter.level;
        // hp and exp are narrowed to short, so values outside -32768 to 32767 wrap.
        stagedStats[index][1] = (short)fighter.hp;
        stagedStats[index][2] = fighter.mp;
        stagedStats[index][3] = fighter.gauge;
        stagedStats[index][4] = (short)fighter.exp;
        stagedStats[index][5] = fighter.growthAtk;
        stagedStats[index][6] = fighter.growthDef;
        stagedStats[index][7] = fighter.growthHp;
        stagedStats[index][8] = fighter.growthMp;

        stagedEquips[index] = fighter.equips;
        stagedSkills[index] = fighter.skillTable;
        stagedPassives[index] = fighter.passiveTable;
        stagedEffects[index] = fighter.statusEffects;
        stagedSlots[index] = fighter.slots;
    }
}
