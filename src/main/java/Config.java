import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Script variables, value lookups, text resources and the scene/global script manager.
 * The script files and the key rule are described in /data/scripts.txt (src/main/resources).
 */
public class Config {
    /** Event variables 0..399, saved with each slot. */
    static byte[] flags = new byte[400];
    static int temp;
    /** False while a script runs or after OP 99 turns it off: the hero takes no input. */
    static boolean playerControl = true;
    /** The last scene / global runner that was triggered (debug display). */
    static int scriptEvent;
    static int globalEvent;
    /** Tables B: the scene file. */
    static String[] stageStrings;
    static int[] stageInts;
    static short[][] stageLists;
    /** Tables A: the global file. */
    static String[] textsA;
    static int[] valuesA;
    static short[][] tablesA;
    static ScriptRunner[] runners;
    static ScriptRunner[] globalRunners;
    static boolean ready;

    /** Splits on a literal delimiter; n delimiters give n+1 pieces, empty ones included. */
    static String[] split(String s, String delim) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(delim, start)) >= 0) {
            parts.addElement(s.substring(start, end));
            start = end + delim.length();
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    static int parseInt(String s) {
        // trim also drops the trailing "\r" that splitting on "\n" leaves on each line of a CRLF
        // file.
        return Integer.parseInt(s.trim());
    }

    /*
     * A key below Template.BASE_OFFSET (300) is a literal: the number itself, true when not 0,
     * its decimal text, no list. A key k from 300 up is entry k-300 of the table passed.
     */
    static int lookupInt(short key, String[] strs, int[] ints) {
        // For example, key 42 gives 42 and key 305 gives ints[5]. Negative keys are below 300 too,
        // so they are literals.
        return key < Template.BASE_OFFSET ? key : ints[key - Template.BASE_OFFSET];
    }

    static boolean lookupBoolean(short key, String[] strs) {
        // A key from 300 up is a condition string from the table, so a table entry like "12=3" is
        // tested against the current variables on every lookup.
        return key < Template.BASE_OFFSET ? key != 0 : evalCondition(strs[key - Template.BASE_OFFSET]);
    }

    static String lookupString(short key, String[] strs) {
        return key < Template.BASE_OFFSET ? "" + key : strs[key - Template.BASE_OFFSET];
    }

    static short[] lookupShorts(short key, short[][] lists) {
        return key < Template.BASE_OFFSET ? null : lists[key - Template.BASE_OFFSET];
    }

    /** The whole resource as UTF-8 text; "" when it is missing. */
    static String readResource(String path) {
        DataInputStream in = Painter.openStream(path);
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            // read returns -1 at the end of the stream, which this loop treats like 0.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /** A variable is "temp" or a flag number. */
    static void setVariable(String name, String value) {
        if (name.equals("temp")) {
            temp = parseInt(value);
        } else {
            // Flags are signed bytes, so a value above 127 wraps when stored: 200 is kept as -56,
            // and a condition must name -56 to match it.
            flags[parseInt(name)] = (byte) parseInt(value);
        }
    }

    /**
     * "name=value" holds when the variable (or "task<i>", the state of task i) equals the number;
     * otherwise the text must be "true".
     */
    static boolean evalCondition(String expr) {
        int eq = expr.indexOf('=');
        if (eq < 0) {
            return expr.equals("true");
        }
        String name = expr.substring(0, eq);
        int value = name.startsWith("task") ? EventList.taskStates[parseInt(name.substring(4))]
                : name.equals("temp") ? temp : flags[parseInt(name)];
        // The flag is widened with its sign, so "5=200" never holds, while "5=-56" holds after
        // flag 5 is set to 200.
        return value == parseInt(expr.substring(eq + 1));
    }

    /** Loads /data/scene<id>.txt: tables B, the map record, music, roles, runners and actors. */
    static void loadScript(int id) {
        Hashtable file = readSections("/data/scene" + id + ".txt");
        stageStrings = strings(section(file, "strings"));
        stageInts = ints(section(file, "ints"));
        stageLists = rows(section(file, "lists"));
        // Only the first row of each single-row section is used.
        GameView.camera.loadRecord(rows(section(file, "record"))[0]);
        MapView.defaultMusic = ints(section(file, "music"))[0];
        GameView.roleIds = rows(section(file, "roleIds"))[0];
        GameView.roleGroups = bytes(section(file, "roleGroups"));
        GameView.levelData = bytes(section(file, "levelData"));
        runners = loadRunners(file, ScriptRunner.TABLE_B);
        GameView.loadActors(rows(section(file, "actors")));
    }

    /** Loads /data/global.txt: tables A and the global runners, then applies the start row. */
    static void loadGlobalEvents() {
        Hashtable file = readSections("/data/global.txt");
        textsA = strings(section(file, "strings"));
        valuesA = ints(section(file, "ints"));
        tablesA = rows(section(file, "lists"));
        globalRunners = loadRunners(file, ScriptRunner.TABLE_A);
        GameView.restoreState(rows(section(file, "start"))[0]);
    }

    /** Runs every runner once a frame; all of them hold while OP 101 counts down. */
    static void updateTick() {
        // Each count holds every runner for one frame, so a wait of 30 freezes scene and global
        // scripts for 30 frames.
        if (ScriptRunner.waitDuration > 0) {
            ScriptRunner.waitDuration--;
            return;
        }
        // Global runners update before the scene's each frame.
        globalEvent = update(globalRunners, globalEvent);
        scriptEvent = update(runners, scriptEvent);
    }

    private static int update(ScriptRunner[] list, int event) {
        for (int i = 0; i < list.length; i++) {
            list[i].update();
            if (list[i].triggered) {
                // When several runners trigger in one frame the highest index is recorded. When
                // none does, the previous value stays.
                event = i;
            }
        }
        return event;
    }

    /** The scene is read whole by loadScript, so it is ready once startLevel gets here. */
    static void prepare() {
        ready = true;
    }

    static boolean isReady() {
        return ready;
    }

    /**
     * Only the scene's tables and runners are dropped. Tables A, the global runners and the flags
     * outlive a scene change.
     */
    static void release() {
        ready = false;
        runners = null;
        stageStrings = null;
        stageInts = null;
        stageLists = null;
    }

    /** A new game starts with every variable 0. */
    static void reset() {
        // A fresh array rather than cleared values.
        flags = new byte[400];
        temp = 0;
    }

    /** "[name]" lines open a section (a name may repeat); other non-empty lines belong to it. */
    private static Hashtable readSections(String path) {
        Hashtable file = new Hashtable();
        Vector lines = null;
        String[] all = split(readResource(path), "\n");
        for (int i = 0; i < all.length; i++) {
            String line = all[i];
            if (line.startsWith("[") && line.endsWith("]")) {
                String name = line.substring(1, line.length() - 1);
                // Repeated names are kept in file order because loadRunners reads every [runner]
                // section, while section() uses only the first.
                if (file.get(name) == null) {
                    file.put(name, new Vector());
                }
                lines = new Vector();
                ((Vector) file.get(name)).addElement(lines);
            } else if (line.length() > 0) {
                lines.addElement(line);
            }
        }
        return file;
    }

    /** The lines of the first section with this name; none when there is no such section. */
    private static Vector section(Hashtable file, String name) {
        Vector list = (Vector) file.get(name);
        return list == null ? new Vector() : (Vector) list.elementAt(0);
    }

    private static String[] strings(Vector lines) {
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static int[] ints(Vector lines) {
        int[] result = new int[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = parseInt((String) lines.elementAt(i));
        }
        return result;
    }

    private static short[][] rows(Vector lines) {
        short[][] result = new short[lines.size()][];
        for (int i = 0; i < result.length; i++) {
            String[] parts = split((String) lines.elementAt(i), ",");
            result[i] = new short[parts.length];
            for (int j = 0; j < parts.length; j++) {
                // Values are narrowed to short: 40000 becomes -25536.
                result[i][j] = (short) parseInt(parts[j]);
            }
        }
        return result;
    }

    private static byte[][] bytes(Vector lines) {
        short[][] values = rows(lines);
        byte[][] result = new byte[values.length][];
        for (int i = 0; i < values.length; i++) {
            result[i] = new byte[values[i].length];
            for (int j = 0; j < values[i].length; j++) {
                // Each value is narrowed again to a byte: 200 becomes -56 and 256 becomes 0.
                result[i][j] = (byte) values[i][j];
            }
        }
        return result;
    }

    /** Each [runner] section: a header row of 4 keys, then one row per command. */
    private static ScriptRunner[] loadRunners(Hashtable file, byte table) {
        Vector list = (Vector) file.get("runner");
        ScriptRunner[] result = new ScriptRunner[list == null ? 0 : list.size()];
        for (int i = 0; i < result.length; i++) {
            short[][] lines = rows((Vector) list.elementAt(i));
            // Row 0 is the header, so a section of 1 header and 6 command rows gives a 6-row
            // script.
            short[][] script = new short[lines.length - 1][];
            System.arraycopy(lines, 1, script, 0, script.length);
            result[i] = new ScriptRunner();
            // This picks the tables the runner's keys point into: A (global) or B (scene).
            result[i].tableIndex = table;
            result[i].headerData = lines[0];
            result[i].setScript(script);
            result[i].parseHeader();
        }
        return result;
    }
}
