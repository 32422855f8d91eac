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
    static File root;

    public static void main(String[] args) throws IOException {
        root = new File(args.length > 0 ? args[0] : "src/main/resources");
        writeDatabase();
        writeEffects();
        // sprite 's' and eftGroup.dat values are decoded through skill.dat's tables, so
        // skill.dat (which writes the tables) comes after them
        writeSprites();
        writeEffectGroups();
        writeSkills();
        writeRoles();
        writeHeadsAndFaces();
        writeMap();
        writeImages();
        System.out.println("data written to " + root);
    }

    // ---- output helpers ----

    static class Out extends DataOutputStream {
        Out() { super(new ByteArrayOutputStream()); }
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
        /** str16: a short byte length, then UTF-8 bytes (not writeUTF). */
        void str16(String s) throws IOException {
            byte[] b = s.getBytes("UTF-8");
            writeShort(b.length);
            write(b);
        }
        void bytes(int... v) throws IOException { for (int x : v) writeByte(x); }
    }

    static void save(String path, byte[] data) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
    }

    /** Pak: u16 'A'; s16 count; count x {u8 len; UTF-8 name}; count x s32 cumulative end; bodies. */
    static byte[] pak(List<String> names, List<byte[]> bodies) throws IOException {
        Out o = new Out();
        o.writeShort('A');
        o.writeShort(names.size());
        for (String n : names) {
            byte[] b = n.getBytes("UTF-8");
            o.writeByte(b.length);
            o.write(b);
        }
        int end = 0;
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
    static int num(int v) { if (v < BASE) return v; ints.add(v); return BASE + ints.size() - 1; }
    static int str(String s) { if (!names.contains(s)) names.add(s); return BASE + names.indexOf(s); }
    static int list(short[] v) { tables.add(v); return BASE + tables.size() - 1; }

    // ---- blocks of an entry body (readEntryData) ----

    /** 'c' (or 'o'): s16 n; n x {sx, sy, w, h}. */
    static void clips(Out o, char tag, int[][] c) throws IOException {
        o.writeChar(tag);
        o.writeShort(c.length);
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
        o.writeShort(117);
        for (int i = 0; i < 117; i++) {
            o.str16(i == 0 ? "\u94c1\u5251" : "\u88c5\u5907" + i);
            o.bytes(0, 1);
            for (int v : new int[]{1, 0, 0, 0, 0}) o.writeShort(v);
            o.str16("null");
            o.writeShort(100);
            o.bytes(0, 0);
        }
        n.add("equip"); b.add(o.bytes());

        // consumable (loadItems): name; s8 type; s8 cat; s8 usable; s16 param; s16 value; s8 rarity; s8 level; s16 price; s8 icon
        o = new Out();
        String[] potions = {"\u5c0f\u7ea2\u836f", "\u5c0f\u84dd\u836f", "\u5927\u7ea2\u836f", "\u5927\u84dd\u836f"};
        // 22 rows, the four potions over and over: Achievement.iconIds and the shop name up to 21.
        o.writeShort(22);
        for (int k = 0; k < 22; k++) {
            int i = k % potions.length;
            o.str16(potions[i]);
            o.bytes(i % 2, 0, 1);
            o.writeShort(i < 2 ? 0 : 20);
            o.writeShort(i < 2 ? 50 : 100);
            o.bytes(0, 1);
            o.writeShort(10);
            o.writeByte(1 + i);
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
        o = new Out();
        o.writeShort(2);
        for (int role = 0; role < 2; role++) {
            o.writeByte(role);
            o.str16("null");
            o.bytes(0, 0, 0, 0);
            o.str16("null");
        }
        n.add("fighter"); b.add(o.bytes());

        // formula (loadFormulas), one row per class: s32 hp; s16 hp+; mp; mp+; atk; atk+; def; def+; s16 x4; s32 exp; s16 flag
        o = new Out();
        int[][] classes = {{300, 30, 100, 10, 30, 3, 10, 1}, {100, 10, 10, 1, 15, 2, 5, 1}};
        o.writeShort(classes.length);
        for (int[] c : classes) {
            o.writeInt(c[0]);
            for (int j = 1; j < 12; j++) o.writeShort(j < 8 ? c[j] : 0);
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
            o.bytes(i, i % 12);
            o.writeShort(5);
            o.writeShort(2);
        }
        n.add("passiveSkill"); b.add(o.bytes());

        // roleEquipType (loadRoleEquipTypes), per role 4 slots: the equip types each slot takes
        o = new Out();
        o.writeShort(2);
        for (int role = 0; role < 2; role++) for (int s = 0; s < 4; s++) o.str16("" + s);
        n.add("roleEquipType"); b.add(o.bytes());

        // makeList (Crafting.loadRecipes), task (EventList.load): no rows
        o = new Out(); o.writeShort(0);
        n.add("makeList"); b.add(o.bytes());
        o = new Out(); o.writeShort(0);
        n.add("task"); b.add(o.bytes());

        // shot (loadShots), types 0..7: s8 effect; s16 w, h, dw, dh; s8 hitArg; s8 yOffset
        o = new Out();
        o.writeShort(8);
        for (int i = 0; i < 8; i++) {
            o.writeByte(i);
            for (int v : new int[]{16, 16, 16, 16}) o.writeShort(v);
            o.bytes(0, 8);
        }
        n.add("shot"); b.add(o.bytes());

        // miniMap (loadThumbnails), ids 0..107 of the world-map grid: s8 id; label; s8 x4 exits
        o = new Out();
        o.writeShort(108);
        for (int i = 0; i < 108; i++) {
            o.writeByte(i);
            o.str16("\u5730\u56fe" + i);
            o.bytes(0, 0, 0, 0);
        }
        n.add("miniMap"); b.add(o.bytes());

        save("data/db.pak", pak(n, b));
    }

    // ---- skill.dat (GameView.loadSkills) and eftGroup.dat (GameView.loadEffectGroups) ----

    static void writeSkills() throws IOException {
        String[] skillNames = {"\u65a9\u51fb", "\u65cb\u98ce", "\u51b2\u950b", "\u706b\u7403", "\u51b0\u5c01",
                "\u96f7\u51fb", "\u72c2\u66b4", "\u94c1\u58c1", "\u6cbb\u7597"};
        Out o = new Out();
        o.writeShort(skillNames.length);
        for (int i = 0; i < skillNames.length; i++) {
            short[] power = new short[10], flat = new short[10], mp = new short[10];
            for (int l = 0; l < 10; l++) {
                power[l] = (short) (i == 6 ? 30 : 100);
                mp[l] = 10;
            }
            // the 9 field keys: name, description, rarity, percentScales, flatBonuses, extraBonuses, slot, cost, quality
            int[] keys = {str(skillNames[i]), str("\u5a01\u529b\\per\uff0c\u6d88\u8017\\mp\u6cd5\u529b"), num(0),
                    list(power), list(flat), list(mp), num(0), num(0), num(0)};
            o.writeShort(keys.length);
            for (int k : keys) o.writeShort(k);
            // one effect row {type 23 (end of skill), phase 8}, so a cast frees the hero again
            o.writeShort(1);
            o.writeShort(2);
            o.writeShort(23);
            o.writeShort(num(8));
        }
        writeTables(o);
        save("data/skill.dat", o.bytes());
    }

    /** eftGroup.dat: groups 0..2 (the set-weapon blasts), each only {cmd 7 end, frame 0}. */
    static void writeEffectGroups() throws IOException {
        Out o = new Out();
        o.writeShort(3);
        for (int g = 0; g < 3; g++) {
            o.writeShort(0);
            o.writeShort(1);
            o.writeShort(2);
            o.writeShort(7);
            o.writeShort(num(0));
        }
        save("data/eftGroup.dat", o.bytes());
    }

    /** The three Template tables at the end of skill.dat: names; s32 intValues; short lists. */
    static void writeTables(Out o) throws IOException {
        o.writeShort(names.size());
        for (String s : names) o.str16(s);
        o.writeShort(ints.size());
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
        for (int id = 0; id <= 64; id++) {
            Out o = new Out();
            o.writeByte(1);
            // step {frame, flip, ticks, x, x mirrored, y, y flipped}: the 16x16 image centred on x
            motions(o, new int[]{0, 1, 2, 3}, new int[][]{{0, 0, 3, 8, 8, 0, 0}});
            n.add("" + id);
            b.add(o.bytes());
        }
        save("data/effect.pak", pak(n, b));
    }

    // ---- sprite.pak (loadSpritePak): charId 0 hero, 1 monster, 14 (always requested) ----

    static void writeSprites() throws IOException {
        List<String> n = new ArrayList<>();
        List<byte[]> b = new ArrayList<>();
        n.add("0"); b.add(sprite(16, 32));
        n.add("1"); b.add(sprite(24, 24));
        Out o = new Out();
        o.writeByte(1);
        motions(o, new int[]{0}, new int[][]{{0, 0, 4, 8, 8, -8, -8}});
        n.add("14"); b.add(o.bytes());
        save("data/sprite.pak", pak(n, b));
    }

    /**
     * A w x h actor: motion 0 (idle, 1 step) and attacks 6-8 (4 steps) whose steps place the
     * picture's bottom-left so that it covers the actor box; an 's' script with the body box and
     * an attack box (cmd 2) of 48x48 round the centre on attack frames 1 and 2.
     */
    static byte[] sprite(int w, int h) throws IOException {
        Out o = new Out();
        o.writeByte(2);
        int[] step = {0, 0, 2, w / 2, w / 2, -h / 2, -h / 2};
        o.writeChar('m');
        o.writeByte(4);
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
        for (int i = 0; i < 4; i++) o.writeShort(0);
        int[][] origins = {{-w / 2, h / 2, w, h}, {0, 0, 240, 320}, {0, 0, 48, 48}, {0, 0, 0, 0}};
        for (int[] r : origins) {
            o.writeShort(r[0]);
            o.writeShort(r[1] - r[3]);
            o.writeShort(r[2]);
            o.writeShort(r[3]);
        }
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
                o.writeShort(6);
                o.writeShort(2);
                for (int v : new int[]{-24, 24 - 48, 48, 48, 0}) o.writeShort(num(v));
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
            o.bytes(parts[s][0], parts[s][1], parts[s][2], parts[s][3]);
            n.add("" + s);
            b.add(o.bytes());
        }
        save("data/roleClip.pak", pak(n, b));

        // roleFrame.dat: s8 n; frame {len; w16; h16; (len-4) x {slot, clip, x, y, xMirrored, t}};
        // frames 0..2 (the bag and forge screens cycle globalTick / 2 % 3), all alike
        Out o = new Out();
        o.writeByte(3);
        int[] f = new int[2 + 5 * 6];
        f[0] = 16;
        f[1] = 32;
        for (int s = 0; s < 5; s++) {
            int[] p = parts[s];
            int[] part = {s, 0, p[4], p[5], 16 - p[4] - p[2], 0};
            System.arraycopy(part, 0, f, 2 + s * 6, 6);
        }
        for (int i = 0; i < 3; i++) frame(o, f, 6);
        save("data/roleFrame.dat", o.bytes());
    }

    // ---- head.pak (1..5, set 5: dialogue heads), face.pak (0, set 18: emotes), fighter.pak (0, set 4) ----

    static void writeHeadsAndFaces() throws IOException {
        List<String> n = new ArrayList<>();
        List<byte[]> b = new ArrayList<>();
        for (int id = 1; id <= 5; id++) {
            n.add("" + id);
            b.add(framed(48, 8));
        }
        save("data/head.pak", pak(n, b));

        n.clear(); b.clear();
        // emote frames 0..41 (Fighter.FRAME_SEQ)
        n.add("0"); b.add(framed(16, 42));
        save("data/face.pak", pak(n, b));

        n.clear(); b.clear();
        Out o = new Out();
        o.writeByte(3);
        clips(o, 'c', new int[][]{{0, 0, 16, 16}});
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
        o.bytes(1, w, h, 16, 16);
        for (int col = 0; col < w; col++) for (int row = 0; row < h; row++) o.writeByte((col + row) % 2);
        o.writeShort(2);
        for (String t : new String[]{"t0", "t1"}) {
            o.writeByte(t.length());
            o.write(t.getBytes("US-ASCII"));
            o.writeShort(0x8000);
        }
        List<String> n = new ArrayList<>();
        List<byte[]> b = new ArrayList<>();
        n.add("0"); b.add(o.bytes());
        save("data/map.pak", pak(n, b));

        // deck "0": s16 rows (none)
        o = new Out();
        o.writeShort(0);
        n.clear(); b.clear();
        n.add("0"); b.add(o.bytes());
        save("data/deck.pak", pak(n, b));

        // Def_Obj.dat: s8 rows; s8 cols (7); no rows
        save("data/Def_Obj.dat", new byte[]{0, 7});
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
        set(10, 14, 16, 16);
        for (int s = 12; s <= 16; s++) set(s, 0, 16, 16);       // hero parts (kind 0)
        set(18, 0, 16, 16);                                      // emote face
        set(4, 0, 16, 16);                                       // fighter.pak id 0
        for (int i = 1; i <= 5; i++) set(5, i, 48, 48);         // dialogue heads
        png("img/8/0.png", 240, 320, 0xFF203040);                // title picture
        png("img/tile/t0.png", 16, 16, 0xFF4A7A3A);
        png("img/tile/t1.png", 16, 16, 0xFF557F44);
    }
}
