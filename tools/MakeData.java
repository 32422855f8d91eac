import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder data set under src/main/resources: the binary files in /data and the
 * flat-colour PNGs in /img. Run from the repository root: java tools/MakeData.java
 * (an optional argument names another resources folder). Layouts follow the readers in
 * PakLoader, GameView, MapView, EventList and Crafting; all numbers are big-endian.
 */
public class MakeData {
    /**
     * Set once in main. Every save and png path is resolved under it, and parent folders are
     * created as needed.
     */
    static File root;

    public static void main(String[] args) throws IOException {
        // The default is relative, so it resolves against the working directory; run from
        // elsewhere, it writes a new tree there.
        root = new File(args.length > 0 ? args[0] : "src/main/resources");
        writeDatabase();
        writeEffects();
        // sprite 's' and eftGroup.dat values are decoded through skill.dat's tables, so
        // skill.dat (which writes the tables) comes after them
        writeSprites();
        writeEffectGroups();
        // Only this order is fixed: writeDatabase, writeEffects and the writers below add no table
        // keys, so their place does not matter.
        writeSkills();
        writeRoles();
        writeHeadsAndFaces();
        writeMap();
        writeImages();
        System.out.println("data written to " + root);
    }

    // ---- output helpers ----

    static class Out extends DataOutputStream {
        /**
         * DataOutputStream does not buffer, so bytes() sees every write without a flush.
         */
        Out() { super(new ByteArrayOutputStream()); }
        /**
         * Reads FilterOutputStream's protected field out, which holds the ByteArrayOutputStream
         * passed to super.
         */
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
        /** str16: a short byte length, then UTF-8 bytes (not writeUTF). */
        void str16(String s) throws IOException {
            byte[] b = s.getBytes("UTF-8");
            // writeShort keeps the low 16 bits, so the length is right only up to 65535 UTF-8
            // bytes. The bytes are plain UTF-8, with none of writeUTF's modified encoding of NUL
            // or characters outside the BMP.
            writeShort(b.length);
            write(b);
        }
        /**
         * Each value keeps only its low 8 bits (-1 becomes 0xFF, 256 becomes 0). A call o.bytes()
         * with no arguments resolves to the byte[] getter above, not to this.
         */
        void bytes(int... v) throws IOException { for (int x : v) writeByte(x); }
    }

    static void save(String path, byte[] data) throws IOException {
        File f = new File(root, path);
        // The result of mkdirs is not checked; if it fails, the FileOutputStream constructor
        // throws instead. An existing file is overwritten.
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
    }

    /** Pak: u16 'A'; s16 count; count x {u8 len; UTF-8 name}; count x s32 cumulative end; bodies. */
    static byte[] pak(List<String> names, List<byte[]> bodies) throws IOException {
        Out o = new Out();
        // The magic value is the char 'A' as two bytes, 0x00 0x41.
        o.writeShort('A');
        o.writeShort(names.size());
        for (String n : names) {
            byte[] b = n.getBytes("UTF-8");
            // Names get one length byte, so each must stay within 255 UTF-8 bytes.
            o.writeByte(b.length);
            o.write(b);
        }
        int end = 0;
        // Offsets are running ends, not starts. Bodies of 10 and 6 bytes give 10 and 16, and body
        // i starts where body i-1 ends (0 for the first). Bodies follow in the same order as
        // names.
        for (byte[] b : bodies) o.writeInt(end += b.length);
        for (byte[] b : bodies) o.write(b);
        return o.bytes();
    }

    // ---- value keys (Template.lookupInt / Config lookups) ----

    /** Template tables of skill.dat: names, intValues, shortTable. */
    static List<String> names = new ArrayList<>();
    static List<Integer> ints = new ArrayList<>();
    static List<short[]> tables = new ArrayList<>();

    /**
     * Key rule (Config.lookup*, data/scripts.txt): a key below 300 (Template.BASE_OFFSET) is a
     * literal, a key k from 300 up is entry k-300 of the table. These give the key of a value.
     */
    static final int BASE = 300;
    /**
     * Values under 300, negatives included, are their own key. Every larger value appends a new
     * entry, even a repeat: with ints empty, num(400) gives 300 and a second num(400) gives 301.
     */
    static int num(int v) { if (v < BASE) return v; ints.add(v); return BASE + ints.size() - 1; }
    /**
     * Strings always go to the table, never as literals. A repeated string gets its first key
     * back.
     */
    static int str(String s) { if (!names.contains(s)) names.add(s); return BASE + names.indexOf(s); }
    /**
     * Each call appends, so equal arrays still take separate entries.
     */
    static int list(short[] v) { tables.add(v); return BASE + tables.size() - 1; }

    // ---- blocks of an entry body (readEntryData) ----

    /** 'c' (or 'o'): s16 n; n x {sx, sy, w, h}. */
    static void clips(Out o, char tag, int[][] c) throws IOException {
        // writeChar writes the tag as two bytes.
        o.writeChar(tag);
        o.writeShort(c.length);
        // Each of sx, sy, w and h is one byte, so clip values above 255 do not fit.
        for (int[] r : c) o.bytes(r);
    }

    /** 'f': s8 n; n x {s8 len; w16, h16, (len-4) x {clip, x, y, xMirrored, t}}. */
    static void frames(Out o, int[][] f) throws IOException {
        o.writeChar('f');
        o.writeByte(f.length);
        for (int[] r : f) frame(o, r, 5);
    }

    /** One frame: r = {w, h, part bytes...}; the length byte counts 4 + parts. */
    static void frame(Out o, int[] r, int partSize) throws IOException {
        // The frame {16, 16, 0, 0, 0, 0, 0} with 5-byte parts gives 4 + 5/5 = 5. A role frame of 2
        // + 30 values with 6-byte parts gives 4 + 30/6 = 9. The values after the size pair must
        // make a whole number of parts.
        o.writeByte(4 + (r.length - 2) / partSize);
        o.writeShort(r[0]);
        o.writeShort(r[1]);
        for (int i = 2; i < r.length; i++) o.writeByte(r[i]);
    }

    /** 'm': s8 n; n x {s8 id; s8 steps; steps x 7 bytes}; each motion id gets the same steps. */
    static void motions(Out o, int[] ids, int[][] steps) throws IOException {
        o.writeChar('m');
        o.writeByte(ids.length);
        for (int id : ids) {
            o.writeByte(id);
            o.writeByte(steps.length);
            // Each step row must hold exactly 7 values, since each value is written as its own
            // byte with no length.
            for (int[] s : steps) o.bytes(s);
        }
    }

    // ---- db.pak (PakLoader.loadDatabase) ----

    static void writeDatabase() throws IOException {
        List<String> n = new ArrayList<>();
        List<byte[]> b = new ArrayList<>();
        Out o;

        // equip (GameView.loadEquips): name; s8 type; s8 reqLevel; s16 x5 stats; affixes; s16 price; s8 icon; s8 kind
        o = new Out();
        // 117 rows: Achievement.iconIds names equipment up to index 116, the portable shop 104.
        // Rows 1-4: a forge chain (makeList below); 5: a poison weapon; 6: a freeze charm (type 3);
        // 7: a cap (type 1) whose drop bonus (affix 3) makes a boss's skill soul certain.
        // {name, type, reqLevel, atk, def, affixes, price, icon, kind}
        Object[][] gear = {
                {"\u94c1\u5251", 0, 1, 1, 0, "null", 100, 0, 0},
                {"\u94a2\u94c1\u5200", 0, 1, 2, 0, "null", 100, 10, 0},
                {"\u94a2\u94c1\u5200+1", 0, 1, 4, 0, "null", 200, 10, 0},
                {"\u94a2\u94c1\u5200+2", 0, 1, 6, 0, "null", 400, 10, 0},
                {"\u94a2\u94c1\u5200+3", 0, 1, 9, 0, "2,10", 800, 10, 0},
                {"\u6bd2\u7259\u5315\u9996", 0, 1, 3, 0, "4,100%", 300, 11, 0},
                {"\u5bd2\u51b0\u62a4\u7b26", 3, 1, 0, 1, "5,100%", 300, 12, 0},
                {"\u5bfb\u5b9d\u5934\u5dfe", 1, 1, 0, 1, "3,100%", 300, 13, 0}};
        // The rows that Achievement.iconIds points at (keys 1024 and up) bear the reward names that
        // Achievement.names[4] gives at the same index.
        int[] rewardRows = {84, 88, 71, 25, 29, 79, 108, 112, 116, 104};
        String[] rewardNames = {"\u94a2\u94c1\u94e0", "\u94f6\u86c7\u62a4\u8155", "\u706b\u7130\u5934\u76d4",
                "\u864e\u5934\u5200", "\u864e\u738b\u5200", "\u5723\u9b54\u6b66\u56682", "\u8fd0\u52a81",
                "\u8fd0\u52a82", "\u8fd0\u52a83", "\u9ec4\u6cc9\u9570\u5200"};
        o.writeShort(117);
        for (int i = 0; i < 117; i++) {
            String name = "\u88c5\u5907" + i;
            for (int r = 0; r < rewardRows.length; r++) {
                // Reward rows are all 25 or above, so they never land on gear rows 0-7, which take
                // their names from gear.
                if (rewardRows[r] == i) name = rewardNames[r];
            }
            // Rows past gear get the generic row (type 0, attack 1, price 100) with the name
            // chosen above.
            Object[] g = i < gear.length ? gear[i] : new Object[]{name, 0, 1, 1, 0, "null", 100, 0, 0};
            o.str16((String) g[0]);
            o.bytes((Integer) g[1], (Integer) g[2]);
            // Five stat shorts: atk and def from the row, then three zeros.
            for (int v : new int[]{(Integer) g[3], (Integer) g[4], 0, 0, 0}) o.writeShort(v);
            // The text "null" is written as is; a string is always present here.
            o.str16((String) g[5]);
            o.writeShort((Integer) g[6]);
            o.bytes((Integer) g[7], (Integer) g[8]);
        }
        n.add("equip"); b.add(o.bytes());

        // consumable (loadItems): name; s8 type; s8 cat; s8 usable; s16 param; s16 value; s8 priority; s8 level; s16 price; s8 icon
        o = new Out();
        // rows 0/1 HP potions, 2/3 MP potions (GameView.QUICK_SLOT_ITEMS), 4 a max-HP elixir (type 5),
        // 5 the forge material (type 13), 6 a rage refill (type 12); rows 7..21 repeat rows 0..3.
        // {name, type, cat, usable, param (% of max / stat), value (flat), priority, level, price, icon}
        Object[][] cons = {
                {"\u5c0f\u7ea2\u836f", 0, 0, 1, 0, 50, 0, 1, 10, 1},
                {"\u5927\u7ea2\u836f", 0, 0, 1, 20, 100, 0, 1, 40, 3},
                {"\u5c0f\u84dd\u836f", 1, 0, 1, 0, 30, 0, 1, 10, 2},
                {"\u5927\u84dd\u836f", 1, 0, 1, 20, 60, 0, 1, 40, 4},
                {"\u751f\u547d\u79d8\u836f", 5, 0, 1, 0, 50, 0, 1, 200, 7},
                {"\u94c1\u77ff\u77f3", 13, 0, 0, 0, 0, 0, 0, 20, 6},
                {"\u6012\u6c14\u4e39", 12, 0, 1, 0, 0, 0, 1, 50, 8}};
        o.writeShort(22);
        for (int k = 0; k < 22; k++) {
            // Rows past the table repeat rows 0..3 by k % 4: row 7 copies row 3, row 8 copies row
            // 0 and row 21 copies row 1.
            Object[] c = cons[k < cons.length ? k : k % 4];
            o.str16((String) c[0]);
            o.bytes((Integer) c[1], (Integer) c[2], (Integer) c[3]);
            o.writeShort((Integer) c[4]);
            o.writeShort((Integer) c[5]);
            o.bytes((Integer) c[6], (Integer) c[7]);
            o.writeShort((Integer) c[8]);
            o.writeByte((Integer) c[9]);
        }
        n.add("consumable"); b.add(o.bytes());

        // other, crude (loadOthers, loadCrudes): name; s16 price; s8 icon
        o = new Out();
        o.writeShort(1); o.str16("\u94a5\u5319"); o.writeShort(10); o.writeByte(5);
        n.add("other"); b.add(o.bytes());
        o = new Out();
        o.writeShort(1); o.str16("\u94c1\u77ff"); o.writeShort(10); o.writeByte(6);
        n.add("crude"); b.add(o.bytes());

        // fighter (loadFighters), one row per role: s8 classId; list; s8 x4 (crit = fighter.pak id, dodge, -, -); drops
        // drops: "key,chance,..." with chance per mille (a trailing % is dropped, not scaled);
        // key = consumable r, equipment 1024 + r, a negative key -n = n gold
        String[] drops = {"null", "-10,1000", "-20,1000,5,1000", "-100,1000,1025,1000"};
        o = new Out();
        o.writeShort(drops.length);
        for (int role = 0; role < drops.length; role++) {
            o.writeByte(role);          // class = role: 0 hero, 1 and 2 monsters, 3 boss
            o.str16("null");
            // A crit of 0 picks fighter.pak id 0, the only entry written there.
            o.bytes(0, 0, 0, 0);
            o.str16(drops[role]);
        }
        n.add("fighter"); b.add(o.bytes());

        // formula (loadFormulas), one row per class: s32 hp; s16 hp+; mp; mp+; atk; atk+; def; def+; s16 x4; s32 exp; s16 flag
        o = new Out();
        // class 2 a tough forest monster; class 3 the boss: hp growth [1] = 0 (Fighter.die: no
        // respawn, skill soul for boss charIds)
        int[][] classes = {{300, 30, 100, 10, 30, 3, 10, 1}, {100, 10, 10, 1, 15, 2, 5, 1},
                {1000, 10, 10, 1, 15, 2, 5, 1}, {400, 0, 10, 0, 25, 0, 8, 0}};
        o.writeShort(classes.length);
        for (int[] c : classes) {
            o.writeInt(c[0]);
            // Eleven shorts: hp+ and the six mp/atk/def values from c[1..7], then four zeros.
            for (int j = 1; j < 12; j++) o.writeShort(j < 8 ? c[j] : 0);
            // Class 0 gives no exp and every other class 50. The test compares references, so only
            // the first row matches.
            o.writeInt(c == classes[0] ? 0 : 50);
            o.writeShort(0);
        }
        n.add("formula"); b.add(o.bytes());

        // passiveSkill (readPassiveSkills), 14 rows: name; label; s8 icon; s8 kind 0..11; s16 base; s16 per level
        o = new Out();
        o.writeShort(14);
        for (int i = 0; i < 14; i++) {
            o.str16("\u88ab\u52a8" + (i + 1));
            o.str16("\u6548\u679c+\\num");
            // Icon i. Kind cycles 0..11, so rows 12 and 13 reuse kinds 0 and 1.
            o.bytes(i, i % 12);
            o.writeShort(5);
            o.writeShort(2);
        }
        n.add("passiveSkill"); b.add(o.bytes());

        // roleEquipType (loadRoleEquipTypes), per role 4 slots: the equip types each slot takes
        o = new Out();
        o.writeShort(4);
        // Slot s takes only type s, as text: the type-1 cap fits slot 1, the type-3 charm slot 3,
        // and type-0 rows slot 0.
        for (int role = 0; role < 4; role++) for (int s = 0; s < 4; s++) o.str16("" + s);
        n.add("roleEquipType"); b.add(o.bytes());

        // makeList (Crafting.loadRecipes), 12 shorts: result key, count, gold fee, success %, then
        // (key, amount) pairs; pair 1 the equipment, pair 2 the material (the forge panel shows it)
        short[][] recipes = {
                {1026, 1, 50, 100, 1025, 1, 5, 1, 0, 0, 0, 0},
                {1027, 1, 100, 70, 1026, 1, 5, 2, 0, 0, 0, 0},
                {1028, 1, 200, 50, 1027, 1, 5, 3, 0, 0, 0, 0}};
        // Each forge step costs more and succeeds less often: 50, 100 and 200 gold; 1, 2 and 3 of
        // consumable 5; 100, 70 and 50 % success. Row 1 makes equipment 2 (1026) from equipment 1
        // (1025). Unused pairs stay 0.
        o = new Out(); o.writeShort(recipes.length);
        for (short[] r : recipes) for (short v : r) o.writeShort(v);
        n.add("makeList"); b.add(o.bytes());
        // task (EventList.load): name; description; s8 type (1 kill count, 3 a kill gives the item);
        // s16 scene (-1 any); s16 key (monster charId); s16 item key; s8 drop chance %; s8 count;
        // s16 gold; s16 unused; reward "Null" or "key,count,...". 0: the chief's (main page),
        // 1: the hunter's (side page), the key (other item 0) from the forest boss (charId 21)
        o = new Out(); o.writeShort(2);
        o.str16("\u8ba8\u4f10\u602a\u7269"); o.str16("\u6d88\u706d\u6751\u91cc\u7684\u4e00\u53ea\u602a\u7269\uff0c\u56de\u53bb\u627e\u6751\u957f\u3002");
        // Type 1 in scene 0 against monster charId 1, with no item (key 0, chance 0) and a count
        // of 1.
        o.writeByte(1); o.writeShort(0); o.writeShort(1); o.writeShort(0); o.writeByte(0); o.writeByte(1);
        o.writeShort(100); o.writeShort(0); o.str16("Null");
        o.str16("\u5bfb\u56de\u94a5\u5319"); o.str16("\u4ece\u68ee\u6797\u5934\u76ee\u8eab\u4e0a\u53d6\u56de\u94a5\u5319\uff0c\u4ea4\u7ed9\u730e\u4eba\u3002");
        // Type 3 in any scene (-1) against the boss charId 21. Item key 3072 is other item 0,
        // dropped at 100 %, one needed.
        o.writeByte(3); o.writeShort(-1); o.writeShort(21); o.writeShort(3072); o.writeByte(100); o.writeByte(1);
        // A reward of 200 gold plus the key,count pair 4,2.
        o.writeShort(200); o.writeShort(0); o.str16("4,2");
        n.add("task"); b.add(o.bytes());

        // shot (loadShots), types 0..7: s8 effect; s16 w, h, dw, dh; s8 hitArg; s8 yOffset.
        // The hit box is centred on the shot (w x h moving sideways, h x w up/down, dw x dh
        // diagonally); hitArg is the target's invulnerability after a hit (0: a shot that flies
        // on hits again every tick); yOffset raises the picture above the box. Type 7 is the rage
        // ultimate's still shot at the screen centre (Template.applyEvent phase 11): screen-sized.
        o = new Out();
        o.writeShort(8);
        for (int i = 0; i < 8; i++) {
            o.writeByte(i);
            // Type 7 is 240 x 320, one screen; every other type uses a 16 x 16 box.
            for (int v : i == 7 ? new int[]{240, 320, 240, 320} : new int[]{16, 16, 16, 16}) o.writeShort(v);
            // hitArg is 8 for type 7 and 4 otherwise; yOffset is 8 for all types.
            o.bytes(i == 7 ? 8 : 4, 8);
        }
        n.add("shot"); b.add(o.bytes());

        // miniMap (loadThumbnails), ids 0..107 of the world-map grid: s8 id; label; s8 x4 exits
        // Row i is grid cell i (GameScreen.initBoard); a scene's cell is GameScreen.index(scriptId):
        // scene 0 -> cell 0 (row 0, col 6), scene 1 -> cell 2 (row 12, col 9). Exits up, down,
        // left, right (1 = open, drawn as a line). Cells 0 and 2 are not connected in the grid,
        // so each gets exits to a neighbour: 0 down to 68; 2 up to 7 and left to 16.
        o = new Out();
        o.writeShort(108);
        for (int i = 0; i < 108; i++) {
            o.writeByte(i);
            // Only cells 0 and 2 get their own labels; the rest get a generic label ending in the
            // index.
            o.str16(i == 0 ? "\u6751\u5e84" : i == 2 ? "\u68ee\u6797" : "\u5730\u56fe" + i);
            int[] exits = {0, 0, 0, 0};
            // Every link is set at both ends: 0 down with 68 up, 2 up with 7 down, 2 left with 16
            // right.
            if (i == 0) exits = new int[]{0, 1, 0, 0};
            if (i == 68) exits = new int[]{1, 0, 0, 0};
            if (i == 2) exits = new int[]{1, 0, 1, 0};
            if (i == 7) exits = new int[]{0, 1, 0, 0};
            if (i == 16) exits = new int[]{0, 0, 0, 1};
            o.bytes(exits);
        }
        n.add("miniMap"); b.add(o.bytes());

        save("data/db.pak", pak(n, b));
    }

    // ---- skill.dat (GameView.loadSkills) and eftGroup.dat (GameView.loadEffectGroups) ----

    /**
     * Effect rows of each skill (Template.applyEffects), {type, castFrame, ...}; a row runs on the
     * tick whose castFrame (0 at the cast, +1 a tick) equals column 1. Types: 0 setAction(c2);
     * 5 effect {5, f, effectId, dx, dy, flip, layer 0-3} at (posX + dx, posY + dy), not turned
     * with the facing; 16 status {16, f, index (0 attack buff, 1 defence buff), duration (-1 = until
     * switched off)}, potency = manaCosts[level]; 20 {20, f, mapShown}; 21 flash {21, f, colour 0-5
     * (GameView.startScreenFlash colours; more throws), frames}; 22 screen shake {22, f, frames}; 23 {23, f} end (frees the hero); 24 projectile {24, f,
     * offX, offY, vx, vy, shotType 0-7, life, hitType} written for facing 2 (down; +offY/+vy is
     * forward), spawned at the hero's centre, damage attackTotal; 25 {25, f} runs the ultimate's
     * screen events (Template.applyEvent phases 0-38).
     * GameView.loadSkills decodes these columns before it has read the tables, so every value
     * here must be a literal key (-32768..299), never a table entry.
     */
    static final int[][][] SKILL_ROWS = {
        // 0 slash: a flash on the hero, one bolt forward (shot 3 stops at the first hit, effect 7)
        {{5, 0, 2, 8, -16, 0, 2}, {24, 1, 0, 16, 0, 8, 3, 30, 0}, {23, 8}},
        // 1 whirlwind: four piercing shots (type 0 turns with its velocity), one each way
        {{5, 0, 1, 8, -16, 0, 2}, {24, 1, 0, 16, 0, 8, 0, 20, 0}, {24, 1, 0, -16, 0, -8, 0, 20, 0},
                {24, 1, 16, 0, 8, 0, 0, 20, 0}, {24, 1, -16, 0, -8, 0, 0, 20, 0}, {23, 8}},
        // 2 charge: a fast knock-back shot (hit type 2; shot 4 stops and shows effect 12 / motion 3)
        {{5, 0, 16, 8, -16, 0, 2}, {24, 1, 0, 16, 0, 12, 4, 20, 2}, {23, 8}},
        // 3 fireball: a slow shot (shot 5 stops and shows effect 11 / motion 3)
        {{5, 0, 3, 8, -16, 0, 2}, {24, 1, 0, 16, 0, 6, 5, 40, 0}, {23, 8}},
        // 4 ice: a fan of three stopping shots
        {{5, 0, 18, 8, -16, 0, 2}, {24, 1, -8, 16, -2, 8, 3, 30, 0}, {24, 1, 0, 16, 0, 8, 3, 30, 0},
                {24, 1, 8, 16, 2, 8, 3, 30, 0}, {23, 8}},
        // 5 thunder: a yellow flash and a shake, then a piercing shot (shot 6 turns with its velocity)
        {{5, 0, 20, 8, -16, 0, 2}, {21, 0, 3, 4}, {22, 0, 6}, {24, 1, 0, 16, 0, 8, 6, 30, 0}, {23, 8}},
        // 6 attack buff: status 0 until the key is pressed again (Fighter.castSkill); the buff
        // icon (effect 47) is drawn by Fighter.drawStatusIcons while it lasts
        {{16, 0, 0, -1}, {5, 0, 47, 8, 0, 0, 2}, {23, 4}},
        // 7 defence buff: status 1, +15 % defence (Fighter.getDefense); icon effect 10
        {{16, 0, 1, -1}, {5, 0, 10, 8, 0, 0, 2}, {23, 4}},
        // 8 the rage ultimate (key 1, last row): type 25 runs applyEvent phases 0-38 (effects 34,
        // 0, 35, the image 9/12 banner, the map hidden on phases 6-10, a shot 7 at phase 11);
        // the end must come after phase 38, or the map and banner stay as phases 6/5 left them
        {{25, 0}, {21, 11, 0, 6}, {23, 40}},
    };

    static void writeSkills() throws IOException {
        // There is one skill per name, so SKILL_ROWS needs a row set at every index, or the loop
        // throws.
        String[] skillNames = {"\u65a9\u51fb", "\u65cb\u98ce", "\u51b2\u950b", "\u706b\u7403", "\u51b0\u5c01",
                "\u96f7\u51fb", "\u72c2\u66b4", "\u94c1\u58c1", "\u6cbb\u7597"};
        Out o = new Out();
        o.writeShort(skillNames.length);
        for (int i = 0; i < skillNames.length; i++) {
            short[] power = new short[10], flat = new short[10], mp = new short[10];
            for (int l = 0; l < 10; l++) {
                // Skill 6 scales at 30 on every level and all others at 100. Every level costs 10
                // mana, and flat bonuses stay zero.
                power[l] = (short) (i == 6 ? 30 : 100);
                mp[l] = 10;
            }
            // the 9 field keys: name, description, gaugeUse, percentScales, flatBonuses, manaCosts, slot, cost, iconCell
            // (iconCell is the icon cell 0..23 of image 11/58, shown on the souls screen, shop and HUD)
            int[] keys = {str(skillNames[i]), str("\u5a01\u529b\\per\uff0c\u6d88\u8017\\mp\u6cd5\u529b"), num(0),
                    list(power), list(flat), list(mp), num(0), num(0), num(i)};
            // The shared description is stored once in names, while each skill adds three short
            // lists (27 in all). 0 and i stay literals. The count goes first, so the reader knows
            // there are 9 keys.
            o.writeShort(keys.length);
            for (int k : keys) o.writeShort(k);
            int[][] rows = SKILL_ROWS[i];
            o.writeShort(rows.length);
            for (int[] r : rows) {
                // The length counts the type column too: 2 for {23, 8}, 9 for a projectile row.
                o.writeShort(r.length);
                o.writeShort(r[0]);
                for (int c = 1; c < r.length; c++) {
                    // A value of 300 or more would be read as a table entry that does not exist
                    // yet when the columns are decoded, so it stops the run instead.
                    if (r[c] >= BASE) throw new IllegalArgumentException("skill " + i + ": " + r[c] + " needs a table entry");
                    o.writeShort(r[c]);
                }
            }
        }
        // Written last. The ints include those that writeSprites and writeEffectGroups added
        // before this, and names and tables include this method's entries. A num, str or list call
        // after this point makes a key with no entry in the file.
        writeTables(o);
        save("data/skill.dat", o.bytes());
    }

    /**
     * eftGroup.dat: groups 0..2 (the set-weapon blasts, Fighter frame 15: tier 1 -> group 2, tier 2
     * -> 1, tier 3 -> 0) and 3; OP 14 runs any of them (a group id past the last throws every frame). Units {cmd, frame, ...}: 0 {0, f, effect, dx, dy, flip,
     * depthAdd}; 1 {1, f, effect, dx, dy, flip, depthAdd, repeats (-1 forever), cancelGroup,
     * startDelay, minFrames}; 3 {3, f, cancelGroup}; 5 flash {5, f, colour 0-5, frames}; 6 shake {6, f,
     * frames, amplitude}; 7 {7, f} end (without it the script runs forever).
     */
    static final int[][][] GROUP_ROWS = {
        // 0 (tier 3 blast): effect 2 in the middle, two more 16 px either side two frames later
        {{0, 0, 2, 0, 0, 0, 0}, {0, 2, 2, -16, 0, 0, 0}, {0, 2, 2, 16, 0, 0, 0}, {7, 4}},
        // 1 (tier 2), 2 (tier 1): one effect 2
        {{0, 0, 2, 0, 0, 0, 0}, {7, 1}},
        {{0, 0, 2, 0, 0, 0, 0}, {7, 1}},
        // 3 (for OP 14): effect 2 played 10 times over (cancel group 1: OP 4 "4,1"), a white
        // flash of 3 and a 6-frame shake of 2 px (cmd 6 also sets GameView.SWAY_AMP for good)
        {{1, 0, 2, 0, 0, 0, 0, 10, 1, 0, 0}, {5, 0, 0, 3}, {6, 0, 6, 2}, {7, 1}},
    };

    static void writeEffectGroups() throws IOException {
        Out o = new Out();
        o.writeShort(GROUP_ROWS.length);
        for (int[][] g : GROUP_ROWS) {
            o.writeShort(0);
            o.writeShort(g.length);
            for (int[] r : g) {
                o.writeShort(r.length);
                o.writeShort(r[0]);
                // decoded after skill.dat's tables are read, so larger values may take an [ints] key
                for (int c = 1; c < r.length; c++) o.writeShort(num(r[c]));
            }
        }
        save("data/eftGroup.dat", o.bytes());
    }

    /** The three Template tables at the end of skill.dat: names; s32 intValues; short lists. */
    static void writeTables(Out o) throws IOException {
        o.writeShort(names.size());
        for (String s : names) o.str16(s);
        o.writeShort(ints.size());
        // Each int is an s32 here, so values beyond the 16-bit keys travel only through this
        // table.
        for (int v : ints) o.writeInt(v);
        o.writeShort(tables.size());
        for (short[] t : tables) {
            o.writeShort(t.length);
            for (short v : t) o.writeShort(v);
        }
    }

    // ---- effect.pak (loadEffectPak): ids 0..64, motions 0..3 of one step, image 3/id drawn whole ----

    static void writeEffects() throws IOException {
        List<String> n = new ArrayList<>();
        List<byte[]> b = new ArrayList<>();
        // 65 entries, ids 0..64, matching the 65 set-3 images that writeImages writes.
        for (int id = 0; id <= 64; id++) {
            Out o = new Out();
            // The leading byte counts the tagged blocks in the body: one 'm' block here, two in
            // sprite and framed, three for fighter.pak.
            o.writeByte(1);
            // step {frame, flip, ticks, x, x mirrored, y, y flipped}: the 16x16 image centred on x
            motions(o, new int[]{0, 1, 2, 3}, new int[][]{{0, 0, 3, 8, 8, 0, 0}});
            n.add("" + id);
            b.add(o.bytes());
        }
        save("data/effect.pak", pak(n, b));
    }

    // ---- sprite.pak (loadSpritePak): charId 0 hero, 1 and 2 monsters, 3 villagers, 14 (always requested), 21 boss ----

    static void writeSprites() throws IOException {
        List<String> n = new ArrayList<>();
        List<byte[]> b = new ArrayList<>();
        // Sizes match the set-10 images in writeImages: 16x32 for the hero, 24x24 for the others,
        // 48x48 for the boss.
        n.add("0"); b.add(sprite(16, 32, 48, 48));
        n.add("1"); b.add(sprite(24, 24, 48, 48));
        n.add("2"); b.add(sprite(24, 24, 48, 48));
        n.add("3"); b.add(sprite(24, 24, 48, 48));      // villagers (side 0, no AI)
        Out o = new Out();
        // One block, motion 0 only. The step's 8 and -8 centre a 16x16 image.
        o.writeByte(1);
        motions(o, new int[]{0}, new int[][]{{0, 0, 4, 8, 8, -8, -8}});
        n.add("14"); b.add(o.bytes());
        // charId 21: a boss id (Fighter.die; its soul is skill row 4, Fighter.prepareSkill's skillOwners)
        n.add("21"); b.add(sprite(48, 48, 96, 96));
        save("data/sprite.pak", pak(n, b));
    }

    /**
     * A w x h actor: motion 0 (idle, 1 step) and attacks 6-8 (4 steps) whose steps place the
     * picture's bottom-left so that it covers the actor box; an 's' script with the body box and
     * an attack box (cmd 2) of atk x atk round the centre on attack frames 1 and 2; reach is the
     * AI's attack range box (origin 2).
     */
    static byte[] sprite(int w, int h, int reach, int atk) throws IOException {
        Out o = new Out();
        o.writeByte(2);
        // For the 16 x 32 hero this gives x 8 and y -16.
        int[] step = {0, 0, 2, w / 2, w / 2, -h / 2, -h / 2};
        o.writeChar('m');
        o.writeByte(4);
        // Motion 0 gets one step; attack motions 6-8 get four.
        for (int id : new int[]{0, 6, 7, 8}) {
            o.writeByte(id);
            int steps = id == 0 ? 1 : 4;
            o.writeByte(steps);
            for (int i = 0; i < steps; i++) o.bytes(step);
        }
        // 's' (readActionScript): 'A'; offX; offY; 2 unused; 4 origins {x, y, w, h} stored with
        // y = Y - h (offsets 0), Y being the box bottom relative to the actor centre
        o.writeChar('s');
        o.writeChar('A');
        // offX, offY and the two unused shorts, all 0.
        for (int i = 0; i < 4; i++) o.writeShort(0);
        // [2] reach: the AI attacks when the centres are within reach/2 on both axes
        int[][] origins = {{-w / 2, h / 2, w, h}, {0, 0, 240, 320}, {0, 0, reach, reach}, {0, 0, 0, 0}};
        for (int[] r : origins) {
            o.writeShort(r[0]);
            // Stored y = Y - h. For the hero body, Y = 16 and h = 32 give -16, a box from 16 above
            // to 16 below the centre.
            o.writeShort(r[1] - r[3]);
            o.writeShort(r[2]);
            o.writeShort(r[3]);
        }
        // Three attack scripts, motions 6..8, four frames each. Frames 0 and 3 hold no command.
        o.writeByte(3);
        for (int id = 6; id <= 8; id++) {
            o.writeByte(id);
            o.writeByte(4);
            for (int f = 0; f < 4; f++) {
                if (f == 0 || f == 3) {
                    o.writeShort(0);
                    continue;
                }
                // cmd 2 {x, y, w, h, hitType}; x is the left edge, y = Y - h as for origins
                o.writeShort(1);
                // 6 counts the shorts that follow: cmd 2 and its five values.
                o.writeShort(6);
                o.writeShort(2);
                // For atk 48: x -24 and y 24 - 48 = -24, a 48 x 48 box round the centre. These
                // values go through num, so an atk of 300 or more puts its positive values in the
                // ints table.
                for (int v : new int[]{-atk / 2, atk / 2 - atk, atk, atk, 0}) o.writeShort(num(v));
            }
        }
        for (int i = 0; i < 3; i++) o.writeShort(0);
        return o.bytes();
    }

    // ---- roleClip.pak + roleFrame.dat (loadRoleData): the hero's 5 paper-doll parts ----

    static void writeRoles() throws IOException {
        // slot s: image (12 + s)/kind, clip roleClips[s][0], placed at (x, y) in a 16x32 box
        int[][] parts = {{0, 0, 16, 10, 0, 0}, {0, 0, 16, 12, 0, 10}, {0, 0, 6, 16, 10, 8},
                {0, 0, 12, 10, 2, 12}, {0, 0, 16, 10, 0, 22}};
        List<String> n = new ArrayList<>();
        List<byte[]> b = new ArrayList<>();
        for (int s = 0; s < 5; s++) {
            Out o = new Out();
            o.writeShort(1);
            // The clip is the part's sx, sy, w and h.
            o.bytes(parts[s][0], parts[s][1], parts[s][2], parts[s][3]);
            n.add("" + s);
            b.add(o.bytes());
        }
        save("data/roleClip.pak", pak(n, b));

        // roleFrame.dat: s8 n; frame {len; w16; h16; (len-4) x {slot, clip, x, y, xMirrored, t}};
        // frames 0..2 (the bag and forge screens cycle globalTick / 2 % 3), all alike
        Out o = new Out();
        o.writeByte(3);
        // Two size values plus five parts of six bytes each.
        int[] f = new int[2 + 5 * 6];
        f[0] = 16;
        f[1] = 32;
        for (int s = 0; s < 5; s++) {
            int[] p = parts[s];
            // xMirrored = 16 - x - w, the x once flipped inside the 16 px box. Slot 2 (x 10, w 6)
            // gives 0; slot 3 (x 2, w 12) gives 2.
            int[] part = {s, 0, p[4], p[5], 16 - p[4] - p[2], 0};
            System.arraycopy(part, 0, f, 2 + s * 6, 6);
        }
        // The length byte is 4 + 30/6 = 9 for each of the three frames.
        for (int i = 0; i < 3; i++) frame(o, f, 6);
        save("data/roleFrame.dat", o.bytes());
    }

    // ---- head.pak (1..5, set 5: dialogue heads), face.pak (0, set 18: emotes), fighter.pak (0, set 4) ----

    static void writeHeadsAndFaces() throws IOException {
        List<String> n = new ArrayList<>();
        List<byte[]> b = new ArrayList<>();
        for (int id = 1; id <= 5; id++) {
            n.add("" + id);
            // Dialogue heads use 48 px and 8 frames, matching the 48x48 set-5 images.
            b.add(framed(48, 8));
        }
        save("data/head.pak", pak(n, b));

        n.clear(); b.clear();
        // emote frames 0..41 (Fighter.FRAME_SEQ)
        n.add("0"); b.add(framed(16, 42));
        save("data/face.pak", pak(n, b));

        n.clear(); b.clear();
        Out o = new Out();
        // Three blocks: 'c', 'f' and 'o'.
        o.writeByte(3);
        clips(o, 'c', new int[][]{{0, 0, 16, 16}});
        // One 16x16 frame with a single part: clip 0 at (0, 0).
        frames(o, new int[][]{{16, 16, 0, 0, 0, 0, 0}});
        clips(o, 'o', new int[][]{{0, 0, 0, 0}});
        n.add("0"); b.add(o.bytes());
        save("data/fighter.pak", pak(n, b));
    }

    /** An entry of one size x size clip and count frames that each show it whole. */
    static byte[] framed(int size, int count) throws IOException {
        Out o = new Out();
        o.writeByte(2);
        clips(o, 'c', new int[][]{{0, 0, size, size}});
        int[][] f = new int[count][];
        for (int i = 0; i < count; i++) f[i] = new int[]{size, size, 0, 0, 0, 0, 0};
        frames(o, f);
        return o.bytes();
    }

    // ---- map.pak, deck.pak, Def_Obj.dat (MapView.loadMapFile, loadDeck; PakLoader.loadShortGrid) ----

    static void writeMap() throws IOException {
        // map "0": u8 layers; per layer u8 w; u8 h; s8 tileW; s8 tileH; w*h tiles column-major;
        // s16 nTiles; nTiles x {s8 len; name; s16 flags}. Two passable tiles (bit 15) in a checkerboard.
        int w = 15, h = 20;
        Out o = new Out();
        // The layer count, w, h and tile sizes are single bytes, so a map stays within 255 x 255
        // tiles.
        o.bytes(1, w, h, 16, 16);
        // Column-major order: the column loop is the outer one.
        for (int col = 0; col < w; col++) for (int row = 0; row < h; row++) o.writeByte((col + row) % 2);
        o.writeShort(2);
        for (String t : new String[]{"t0", "t1"}) {
            o.writeByte(t.length());
            o.write(t.getBytes("US-ASCII"));
            // 0x8000 sets bit 15, passable. Read as a signed short it is -32768.
            o.writeShort(0x8000);
        }
        List<String> n = new ArrayList<>();
        List<byte[]> b = new ArrayList<>();
        n.add("0"); b.add(o.bytes());

        // map "1": 30 x 40 tiles (480 x 640 px, larger than the screen: the camera follows the
        // hero and stops at the map edges). Tile 2 "t2" has flags 0: impassable (canPass needs
        // bit 15 on layer 0). Walls: the border and a pillar at columns 8-9, rows 35-37.
        w = 30;
        h = 40;
        o = new Out();
        o.bytes(1, w, h, 16, 16);
        for (int col = 0; col < w; col++) {
            for (int row = 0; row < h; row++) {
                boolean wall = col == 0 || col == w - 1 || row == 0 || row == h - 1
                        || col >= 8 && col <= 9 && row >= 35 && row <= 37;
                // Tile 2 is the impassable one; tiles 0 and 1 form the checkerboard.
                o.writeByte(wall ? 2 : (col + row) % 2);
            }
        }
        o.writeShort(3);
        for (String t : new String[]{"t0", "t1", "t2"}) {
            o.writeByte(t.length());
            o.write(t.getBytes("US-ASCII"));
            o.writeShort(t.equals("t2") ? 0 : 0x8000);
        }
        n.add("1"); b.add(o.bytes());
        save("data/map.pak", pak(n, b));

        // deck.pak (MapView.loadDeck): s16 rows; rows {s8 len 4; unitType, x, y (bottom), dir}.
        // "0" none; "1" one chest: unit type 19 = Def_Obj row 19, its box's left-bottom at (400, 560)
        o = new Out();
        // Map "0" has no rows.
        o.writeShort(0);
        n.clear(); b.clear();
        n.add("0"); b.add(o.bytes());
        o = new Out();
        o.writeShort(1);
        o.writeByte(4);
        // Type 19 at (400, 560), direction 0. The 27 x 32 chest then spans x 400-427 and y
        // 528-560, inside map 1's 480 x 640 px and clear of the walls.
        for (int v : new int[]{19, 400, 560, 0}) o.writeShort(v);
        n.add("1"); b.add(o.bytes());
        save("data/deck.pak", pak(n, b));

        // Def_Obj.dat (MapView.unitTable): s8 rows; s8 cols; rows x cols s16 {type, set-2 sprite id,
        // depth mode, ox, oy, w, h}. Row index (not type) 19 and 20 are the breakable chests
        // (GameView.spawnPickups): rows 0-18 are fillers with types no deck uses and w = h = 0.
        // Both chest rows take sprite id 19: MapView.drawObjects draws image 2/19 with frame
        // 20 - id (frame 1: the 27 x 32 closed chest), while collectLabels loads image 2/<id>.
        o = new Out();
        // 21 rows of 7 columns; both counts are one byte.
        o.bytes(21, 7);
        for (int r = 0; r < 21; r++) {
            // Rows 19 and 20 use their index as type. Fillers get 100 + r, a type no deck uses.
            int[] row = r >= 19 ? new int[]{r, 19, 0, 0, 0, 27, 32} : new int[]{100 + r, 0, 0, 0, 0, 0, 0};
            for (int v : row) o.writeShort(v);
        }
        save("data/Def_Obj.dat", o.bytes());
    }

    // ---- music ----

    /**
     * /snd/0.mid and /snd/1.mid: a silent standard MIDI file (format 0, one track, 96 ticks per
     * quarter) whose track holds only an end-of-track event after 768 ticks (4 s at the default
     * tempo), so a looping player does not restart at once. 27 bytes.
     */
    static void writeMusic() throws IOException {
        // The track length 5 covers the delta 0x86 0x00 (variable-length, 6 x 128 = 768) and the
        // end-of-track event FF 2F 00. 768 ticks at 96 per quarter make 8 quarters, 0.5 s each at
        // the default 120 beats a minute.
        byte[] mid = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x86, 0x00, (byte) 0xFF, 0x2F, 0x00};
        save("snd/0.mid", mid);
        save("snd/1.mid", mid);
    }

    // ---- images ----

    static final int[] COLOURS = {0xFFCC3333, 0xFF3366CC, 0xFF33AA55, 0xFFDDAA22, 0xFF9955CC, 0xFF888888};

    static void png(String path, int w, int h, int argb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        ImageIO.write(img, "png", f);
    }

    static void set(int set, int idx, int w, int h) throws IOException {
        // The colour is picked by (set + idx) % 6, so neighbouring indices differ: set 11 image 0
        // takes entry 5, grey.
        png("img/" + set + "/" + idx + ".png", w, h, COLOURS[(set + idx) % COLOURS.length]);
    }

    /** Sizes cover every region drawn from the image (see the Painter draw calls); else 16x16. */
    static void writeImages() throws IOException {
        // set 11 (UI), 0..84: {idx, w, h}
        int[][] ui = {{0, 16, 32}, {1, 60, 20}, {4, 32, 32}, {5, 77, 11}, {6, 66, 11}, {7, 32, 32},
                {9, 144, 96}, {12, 32, 32}, {13, 32, 32}, {15, 33, 14}, {19, 32, 32}, {20, 32, 64},
                {21, 120, 22}, {22, 48, 32}, {23, 48, 32}, {24, 58, 18}, {25, 91, 103}, {26, 18, 13}, {28, 99, 8},
                {29, 60, 8}, {30, 70, 10}, {32, 34, 14}, {33, 52, 19}, {35, 32, 16}, {36, 32, 16},
                {37, 48, 25}, {42, 16, 112}, {43, 16, 112}, {44, 16, 48}, {45, 16, 48}, {48, 16, 32}, {53, 55, 7}, {56, 32, 16},
                {57, 20, 17}, {58, 96, 16}, {59, 60, 8}, {64, 30, 120}, {65, 60, 45}, {67, 16, 32},
                {68, 84, 11}, {69, 47, 55}, {70, 16, 48}, {72, 32, 16}, {73, 60, 8}, {76, 52, 22},
                {81, 48, 16}};
        for (int i = 0; i <= 84; i++) {
            int w = 16, h = 16;
            // Indices not listed stay 16x16.
            for (int[] r : ui) if (r[0] == i) { w = r[1]; h = r[2]; }
            if (i == 75) {
                // the letterbox bands (GameView scroll), 240 x SCROLL_LIMIT, half transparent
                png("img/11/75.png", 240, 32, 0x80000000);
                continue;
            }
            set(11, i, w, h);
        }
        // set 9 (other/HUD), 0..15: marker 1; digit fonts 5-7, 10, 13-15; face dirs 8; HUD 9; burst 11; 12
        int[][] other = {{1, 54, 44}, {5, 60, 8}, {6, 60, 8}, {7, 60, 8}, {8, 99, 24}, {9, 89, 92},
                {10, 70, 10}, {12, 75, 40}, {13, 70, 10}, {14, 70, 10}, {15, 70, 10}};
        for (int i = 0; i <= 15; i++) {
            int w = 16, h = 16;
            for (int[] r : other) if (r[0] == i) { w = r[1]; h = r[2]; }
            if (i == 11) {
                // a screen quarter, drawn four times over the whole screen
                png("img/9/11.png", 120, 160, 0x40FFFFFF);
                continue;
            }
            set(9, i, w, h);
        }
        for (int i = 0; i <= 64; i++) set(3, i, 16, 16);       // effects, drawn whole
        set(10, 0, 16, 32);                                      // actor sprites by charId
        set(10, 1, 24, 24);
        set(10, 2, 24, 24);
        set(10, 3, 24, 24);
        set(10, 14, 16, 16);
        set(10, 21, 48, 48);                                     // boss
        // chest sheet (MapView.drawObjects rows 19/20): its clips reach x 97, y 118
        set(2, 19, 97, 118);
        // Image (12 + s)/0 serves slot s with kind 0, as writeRoles places them.
        for (int s = 12; s <= 16; s++) set(s, 0, 16, 16);       // hero parts (kind 0)
        set(18, 0, 16, 16);                                      // emote face
        set(4, 0, 16, 16);                                       // fighter.pak id 0
        for (int i = 1; i <= 5; i++) set(5, i, 48, 48);         // dialogue heads
        png("img/8/0.png", 240, 320, 0xFF203040);                // title picture
        png("img/tile/t0.png", 16, 16, 0xFF4A7A3A);
        png("img/tile/t1.png", 16, 16, 0xFF557F44);
        png("img/tile/t2.png", 16, 16, 0xFF554433);               // wall
        // Music is written from here, so writeImages also fills /snd.
        writeMusic();
    }
}
