/*
 * Reads the game's packed data files into static tables that the rest of the program reads
 * directly. A pak begins with a header of entry names and cumulative end offsets, which
 * readPakHeader puts in entryNames and entryEnds. Each loader then either walks every entry in
 * order or uses matchIndices to pick entries by numeric name, skipping forward between them.
 * Entries are decoded through readEntryData into clip, frame, motion, offset and script sections.
 * The header fields are shared state: every loader reads the header first and nulls them when
 * done, so two loads must not run interleaved. Tables are sized once by maxIndex and indexed by
 * entry number, and the release methods empty the slots but keep the tables.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class PakLoader
{
    static short shotData[][];
    static final byte LAYER_ZERO = 0;
    static final byte LAYER_ONE = 1;
    static final byte LAYER_TWO = 2;
    static final byte LAYER_THREE = 3;
    static short passiveSkillData[][];
    static String passiveSkillNames[], passiveSkillLabels[];
    static short actionScripts[][][];
    static byte clipTable[][] = { { 0, 0, 60, 6 }, { 1, 6, 59, 4 }, { 1, 10, 59, 4 }, { 1, 14, 59, 4 }, { 1, 18, 59, 4 }};
    static byte bodyMotions[][][];
    static byte spriteClips[][][];
    static byte spriteFrames[][][];
    static byte spriteMotions[][][][];
    static byte fighterClips[][][];
    static byte fighterFrames[][][];
    static byte fighterOffsets[][][];
    static byte fighterLists[][];
    static byte fighterData[][];
    static int formulas[][];
    static short fighterBonuses[][][];
    static final byte MOTION_NONE = 0;
    static final byte MOTION_IDLE = 1;
    static final byte MOTION_WALK = 2;
    static final byte MOTION_RUN = 3;
    static final byte MOTION_JUMP = 4;
    static final byte MOTION_ATTACK = 5;
    static byte effectClips[][][];
    static byte effectFrames[][][];
    static byte effectMotions[][][][];
    static byte roleClips[][][];
    static byte roleFrames[][];
    static byte unusedBytesC[][];
    static byte thumbnails[][];
    static String labels[];
    static byte headClips[][][];
    static byte headFrames[][][];
    static byte faceClips[][][];
    static byte faceFrames[][][];
    /**
     * Names of the entries in the pak whose header was read last, in stored order; set by
     * readPakHeader and nulled by each loader when it finishes, so it is valid only between those
     * two points.
     */
    static String entryNames[];
    /**
     * End offset of each entry, counted from the first byte after the header, so entry i spans
     * from entryEnds[i-1] (or 0 when i is 0) to entryEnds[i]; ends {100, 250} give the second
     * entry 150 bytes starting at 100.
     */
    static int entryEnds[];
    static final byte KIND_ZERO = 0;
    static final byte KIND_ONE = 1;
    static final byte KIND_TWO = 2;
    static final byte KIND_THREE = 3;
    static final byte KIND_FOUR = 4;
    public static final byte TYPE_ZERO = 0;
    public static final byte TYPE_ONE = 1;
    public static final byte TYPE_TWO = 2;
    public static final byte TYPE_THREE = 3;
    public static final byte TYPE_FOUR = 4;
    public static final byte TYPE_FIVE = 5;
    public static final byte TYPE_SIX = 6;
    /**
     * Indexed by sprite id, then motion id (38 slots), frame, command and parameter, as built by
     * readActionScript.
     */
    static short spriteScripts[][][][][];
    /**
     * Per sprite id, the 4x4 origin table that readActionScript produced for that sprite's script
     * section, or null when the entry had none.
     */
    static short spriteOrigins[][][];
    /**
     * Side output of readActionScript, whose return value carries only the scripts; loadSpritePak
     * moves it into spriteOrigins and resets it to null after every entry so one sprite's origins
     * never carry into the next.
     */
    private static short pendingOrigin[][];
    /**
     * Must be set before loadTileIndices is called, which reads only the index run stored for this
     * id.
     */
    static short targetTileId;

    /**
     * Nulls each slot but keeps the array and its length, so the next load finds it non-null,
     * skips reallocation and refills slots by id; a null array is ignored.
     */
    private static void clearArray(Object items[])
    {
        if(items == null)
            return;
        for(int i = 0; i < items.length; i++)
            items[i] = null;

    }

    /**
     * Frees decoded sprite graphics while keeping the id-sized tables for a later loadSpritePak.
     */
    static void releaseSpriteData()
    {
        clearArray(spriteClips);
        clearArray(spriteFrames);
        clearArray(spriteMotions);
    }

    static void releaseFighterData()
    {
        clearArray(fighterClips);
        clearArray(fighterFrames);
        clearArray(fighterOffsets);
    }

    static void releaseEffectData()
    {
        clearArray(effectClips);
        clearArray(effectFrames);
        clearArray(effectMotions);
    }

    /**
     * Loads only the fighter entries whose numeric names appear in ids; each fills the slot of its
     * number, so entry "12" fills fighterClips[12].
     */
    static void loadFighterPak(String ids[])
    {
        DataInputStream stream = Painter.openStream("/data/fighter.pak");
        try
        {
            PakLoader.readPakHeader(stream);
            // Tables are sized from the first pak read and kept; later calls only fill slots.
            if(fighterClips == null)
            {
                int i = PakLoader.maxIndex(entryNames);
                fighterClips = new byte[i][][];
                fighterFrames = new byte[i][][];
                fighterOffsets = new byte[i][][];
            }
            // Ascending positions let the forward-only stream reach each chosen entry by skipping.
            int indices[] = PakLoader.matchIndices(entryNames, ids);
            // Offset past the header where the stream now sits, which is the end of the last entry
            // read.
            int j = 0;
            for(int k = 0; k < indices.length; k++)
            {
                int i1 = indices[k];
                int k1 = Integer.parseInt(entryNames[i1]);
                // Skips from the current offset to the entry's start; with ends {100, 250, 400}
                // and positions {0, 2} it skips 0, reads, sets j to 100, then skips 250 - 100 =
                // 150. This lines up only if readEntryData stopped exactly at the entry's end.
                stream.skip((i1 != 0 ? entryEnds[i1 - 1] : 0) - j);
                Object parts[] = PakLoader.readEntryData(stream);
                fighterClips[k1] = (byte[][])parts[0];
                fighterFrames[k1] = (byte[][])parts[1];
                // Slot 3 holds the 'o' section, which is read with the same four-byte-row layout
                // as clips.
                fighterOffsets[k1] = (byte[][])parts[3];
                j = entryEnds[i1];
            }

            stream.close();
        }
        catch(Exception ignored) { }
        entryNames = null;
        entryEnds = null;
    }

    /**
     * Same selective scheme as loadFighterPak, also keeping the motion table and action script of
     * each sprite.
     */
    static void loadSpritePak(String ids[])
    {
        DataInputStream stream = Painter.openStream("/data/sprite.pak");
        try
        {
            PakLoader.readPakHeader(stream);
            if(spriteClips == null)
            {
                int i = PakLoader.maxIndex(entryNames);
                spriteClips = new byte[i][][];
                spriteFrames = new byte[i][][];
                spriteMotions = new byte[i][][][];
                spriteScripts = new short[i][][][][];
                spriteOrigins = new short[i][][];
            }
            int indices[] = PakLoader.matchIndices(entryNames, ids);
            int j = 0;
            for(int k = 0; k < indices.length; k++)
            {
                int i1 = indices[k];
                int k1 = Integer.parseInt(entryNames[i1]);
                stream.skip((i1 != 0 ? entryEnds[i1 - 1] : 0) - j);
                Object parts[] = PakLoader.readEntryData(stream);
                spriteClips[k1] = (byte[][])parts[0];
                spriteFrames[k1] = (byte[][])parts[1];
                spriteMotions[k1] = (byte[][][])parts[2];
                spriteScripts[k1] = (short[][][][])parts[4];
                // Decoding the script section left its origins in pendingOrigin; an entry without
                // a script section leaves it null from the previous reset.
                spriteOrigins[k1] = pendingOrigin;
                System.out.println((new StringBuffer("pos  ")).append(k1).toString());
                pendingOrigin = null;
                j = entryEnds[i1];
            }

            stream.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        entryNames = null;
        entryEnds = null;
    }

    /**
     * Unlike the selective loaders, decodes every entry back to back with no skipping, so each
     * entry must be read to its exact end for the next to start in place.
     */
    static void loadEffectPak()
    {
        DataInputStream stream = Painter.openStream("/data/effect.pak");
        try
        {
            PakLoader.readPakHeader(stream);
            if(effectClips == null)
            {
                int i = PakLoader.maxIndex(entryNames);
                effectClips = new byte[i][][];
                effectFrames = new byte[i][][];
                effectMotions = new byte[i][][][];
            }
            for(int j = 0; j < entryNames.length; j++)
            {
                Object parts[] = PakLoader.readEntryData(stream);
                // The slot comes from the entry name, not its position.
                int k = Integer.parseInt(entryNames[j]);
                effectClips[k] = (byte[][])parts[0];
                effectFrames[k] = (byte[][])parts[1];
                effectMotions[k] = (byte[][][])parts[2];
            }

            stream.close();
        }
        catch(Exception ignored) { }
        entryNames = null;
        entryEnds = null;
    }

    /**
     * Same selective scheme as loadFighterPak, keeping only the clip and frame sections.
     */
    static void loadHeadPak(String ids[])
    {
        DataInputStream stream = Painter.openStream("/data/head.pak");
        try
        {
            PakLoader.readPakHeader(stream);
            if(headClips == null)
            {
                int i = PakLoader.maxIndex(entryNames);
                headClips = new byte[i][][];
                headFrames = new byte[i][][];
            }
            int indices[] = PakLoader.matchIndices(entryNames, ids);
            int j = 0;
            for(int k = 0; k < indices.length; k++)
            {
                int i1 = indices[k];
                int k1 = Integer.parseInt(entryNames[i1]);
                stream.skip((i1 != 0 ? entryEnds[i1 - 1] : 0) - j);
                Object parts[] = PakLoader.readEntryData(stream);
                headClips[k1] = (byte[][])parts[0];
                headFrames[k1] = (byte[][])parts[1];
                j = entryEnds[i1];
            }

            stream.close();
        }
        catch(Exception ignored) { }
        entryNames = null;
        entryEnds = null;
    }

    /**
     * Same selective scheme as loadHeadPak, for face images.
     */
    static void loadFacePak(String ids[])
    {
        DataInputStream stream = Painter.openStream("/data/face.pak");
        try
        {
            PakLoader.readPakHeader(stream);
            if(faceClips == null)
            {
                int i = PakLoader.maxIndex(entryNames);
                faceClips = new byte[i][][];
                faceFrames = new byte[i][][];
            }
            int indices[] = PakLoader.matchIndices(entryNames, ids);
            int j = 0;
            for(int k = 0; k < indices.length; k++)
            {
                int i1 = indices[k];
                int k1 = Integer.parseInt(entryNames[i1]);
                stream.skip((i1 != 0 ? entryEnds[i1 - 1] : 0) - j);
                Object parts[] = PakLoader.readEntryData(stream);
                faceClips[k1] = (byte[][])parts[0];
                faceFrames[k1] = (byte[][])parts[1];
                j = entryEnds[i1];
            }

            stream.close();
        }
        catch(Exception ignored) { }
        entryNames = null;
        entryEnds = null;
    }

    /**
     * Hands each named entry, in stored order, to its reader on the same stream; nothing re-seeks
     * between known entries, so each reader has to stop at its entry's end.
     */
    static void loadDatabase()
    {
        DataInputStream stream = Painter.openStream("/data/db.pak");
        try
        {
            PakLoader.readPakHeader(stream);
            for(int i = 0; i < entryNames.length; i++)
                if(entryNames[i].equals("equip"))
                    GameView.loadEquips(stream);
                else
                if(entryNames[i].equals("consumable"))
                    GameView.loadItems(stream);
                else
                if(entryNames[i].equals("fighter"))
                    GameView.loadFighters(stream);
                else
                if(entryNames[i].equals("formula"))
                    GameView.loadFormulas(stream);
                else
                if(entryNames[i].equals("other"))
                    GameView.loadOthers(stream);
                else
                if(entryNames[i].equals("crude"))
                    GameView.loadCrudes(stream);
                else
                if(entryNames[i].equals("passiveSkill"))
                    PakLoader.readPassiveSkills(stream);
                else
                if(entryNames[i].equals("roleEquipType"))
                    GameView.loadRoleEquipTypes(stream);
                else
                if(entryNames[i].equals("makeList"))
                    Crafting.loadRecipes(stream);
                else
                if(entryNames[i].equals("task"))
                    EventList.load(stream);
                else
                if(entryNames[i].equals("shot"))
                    GameView.loadShots(stream);
                else
                if(entryNames[i].equals("miniMap"))
                {
                    GameView.loadThumbnails(stream);
                } else
                {
                    // An unknown name is skipped by its length, entryEnds[i] minus the previous
                    // end, which reaches the next entry only when the stream sits at this entry's
                    // start.
                    int j = i == 0 ? 0 : entryEnds[i - 1];
                    stream.skip(entryEnds[i] - j);
                }

            stream.close();
        }
        catch(Exception ignored) { }
        entryNames = null;
        entryEnds = null;
    }

    /**
     * Layout: a short marker equal to 'A', a short entry count, then that many names each prefixed
     * by one unsigned length byte and decoded as UTF-8, then that many int end offsets. Returns
     * the count, leaving the stream at the first entry.
     */
    public static int readPakHeader(DataInputStream stream)
        throws Exception
    {
        if((char)stream.readShort() != 'A')
        {
            System.out.println("file format error");
            // On a bad marker the header fields are left as they were and -1 is returned; the
            // loaders here do not check the return value.
            return -1;
        }
        short count = stream.readShort();
        entryNames = new String[count];
        entryEnds = new int[count];
        for(int i = 0; i < count; i++)
        {
            // stream.read gives 0 to 255, so a name is at most 255 bytes; at end of stream it
            // gives -1 and the allocation throws.
            byte nameBytes[] = new byte[stream.read()];
            stream.readFully(nameBytes);
            entryNames[i] = new String(nameBytes, "UTF-8");
        }

        for(int j = 0; j < count; j++)
            entryEnds[j] = stream.readInt();

        return count;
    }

    /**
     * Returns one more than the largest numeric name, the length that makes every name a valid
     * index; "3", "7", "5" give 8 and an empty array gives 1. A name that is not an integer throws
     * NumberFormatException.
     */
    static int maxIndex(String ids[])
    {
        int i = 0;
        for(int j = 0; j < ids.length; j++)
        {
            int k = Integer.parseInt(ids[j]);
            if(k > i)
                i = k;
        }

        return i + 1;
    }

    /**
     * Returns the positions in names whose numeric value equals any wanted id, sorted ascending.
     * Values compare as numbers, so "07" matches "7", and an id listed twice yields its position
     * twice.
     */
    static int[] matchIndices(String names[], String wanted[])
    {
        Vector vector = new Vector();
        for(int i = 0; i < wanted.length; i++)
        {
            for(int j = 0; j < names.length; j++)
                if(Integer.parseInt(names[j]) == Integer.parseInt(wanted[i]))
                    vector.addElement((new StringBuffer("")).append(j).toString());

        }

        int indices[] = new int[vector.size()];
        for(int k = 0; k < indices.length; k++)
            indices[k] = Integer.parseInt(vector.elementAt(k).toString());

        // sort ascending, swapping with XOR
        for(int l = 0; l < indices.length; l++)
        {
            for(int i1 = l + 1; i1 < indices.length; i1++)
                if(indices[l] > indices[i1])
                {
                    // XOR swap of two slots; l and i1 always differ, so the values never cancel to
                    // zero.
                    indices[l] ^= indices[i1];
                    indices[i1] = indices[l] ^ indices[i1];
                    indices[l] ^= indices[i1];
                }

        }

        return indices;
    }

    /**
     * Reads the header, finds the first entry named s, skips to its start and returns its length
     * in bytes; gives -1 when no entry matches or anything throws. The stream must be at the start
     * of the pak.
     */
    public static int seekEntry(DataInputStream stream, String s)
    {
        try
        {
            PakLoader.readPakHeader(stream);
            int i = -1;
            for(int j = 0; j < entryNames.length; j++)
                if(entryNames[j].equals(s))
                {
                    i = j;
                    break;
                }

            if(i == -1)
                return -1;
            // Offsets count from just after the header, where the stream now is; ends {100, 250}
            // and the second name give a skip of 100 and a length of 150.
            int k = i == 0 ? 0 : entryEnds[i - 1];
            int l = entryEnds[i] - k;
            stream.skip(k);
            return l;
        }
        catch(Exception ignored)
        {
            return -1;
        }
    }

    /**
     * An entry is a section count byte and that many sections, each tagged with a two-byte char.
     * The five slots hold clips, frames, motions, offsets and scripts; a missing section leaves
     * its slot null and a repeated tag overwrites it. An unrecognised tag reads no further bytes.
     */
    public static Object[] readEntryData(DataInputStream stream)
        throws Exception
    {
        byte count = stream.readByte();
        Object parts[] = new Object[5];
        for(int i = 0; i < count; i++)
            switch(stream.readChar())
            {
            case 99: // 'c'
                parts[0] = PakLoader.readClipData(stream);
                break;

            case 102: // 'f'
                parts[1] = PakLoader.readFrameData(stream);
                break;

            case 109: // 'm'
                parts[2] = PakLoader.readMotionData(stream);
                break;

            case 111: // 'o'
                parts[3] = PakLoader.readClipData(stream);
                break;

            case 115: // 's'
                // Also sets pendingOrigin as a side effect.
                parts[4] = PakLoader.readActionScript(stream);
                break;
            }

        return parts;
    }

    /**
     * A short row count, then four bytes per row. On failure it prints and returns what was built:
     * null if allocation never happened, otherwise the rows filled so far.
     */
    static byte[][] readClipData(DataInputStream stream)
    {
        byte clips[][] = null;
        try
        {
            short count = stream.readShort();
            clips = new byte[count][4];
            for(int l = 0; l < count; l++)
            {
                for(int i = 0; i < 4; i++)
                    clips[l][i] = stream.readByte();

            }

            return clips;
        }
        catch(Exception exception)
        {
            System.out.println("read ClipData error!");
            exception.printStackTrace();
        }
        return clips;
    }

    static byte[][] readFrameData(DataInputStream stream)
    {
        byte frames[][] = null;
        try
        {
            // A signed byte, so at most 127 frames; a negative count throws and null is returned.
            byte count = stream.readByte();
            frames = new byte[count][];
            for(int i = 0; i < count; i++)
            {
                // A length byte n becomes 4 + 5 * (n - 4) stored bytes: n = 6 gives 14 and n = 4
                // gives 4, while n below 4 gives a negative size that throws.
                int j = (stream.readByte() - 4) * 5 + 4;
                frames[i] = new byte[j];
                for(int k = 0; k < j; k++)
                    frames[i][k] = stream.readByte();

            }

            return frames;
        }
        catch(Exception exception)
        {
            System.out.println("read frameData error!");
            exception.printStackTrace();
        }
        return frames;
    }

    /**
     * Builds a 38-slot table indexed by motion id, each motion a list of seven-byte steps; ids
     * absent from the data stay null. An id outside 0 to 37 throws and the partly filled table is
     * returned.
     */
    static byte[][][] readMotionData(DataInputStream stream)
    {
        byte motions[][][] = null;
        try
        {
            byte count = stream.readByte();
            motions = new byte[38][][];
            for(int i = 0; i < count; i++)
            {
                byte motionId = stream.readByte();
                byte stepCount = stream.readByte();
                motions[motionId] = new byte[stepCount][7];
                for(int j = 0; j < stepCount; j++)
                {
                    for(int k = 0; k < 7; k++)
                        motions[motionId][j][k] = stream.readByte();

                }

            }

            return motions;
        }
        catch(Exception exception)
        {
            System.out.println("read motionData error!");
            exception.printStackTrace();
        }
        return motions;
    }

    /**
     * Seeks the named pak entry and reads it as a short row count followed by rows, each a byte
     * length and that many shorts. Returns null when the file or the entry is missing.
     */
    static short[][] loadShortTable(String path, String entryName)
    {
        DataInputStream stream = Painter.openStream(path);
        if(stream == null)
            return null;
        if(PakLoader.seekEntry(stream, entryName) == -1)
            return null;
        short table[][] = null;
        try
        {
            short rowCount = stream.readShort();
            table = new short[rowCount][];
            for(int i = 0; i < rowCount; i++)
            {
                byte length = stream.readByte();
                table[i] = new short[length];
                for(int j = 0; j < length; j++)
                    table[i][j] = stream.readShort();

            }

            stream.close();
            return table;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return table;
    }

    /**
     * Reads a byte row count, a byte column count, then rows times cols shorts row by row, so a 2
     * by 3 grid reads six shorts. Only an IOException turns into null.
     */
    static short[][] loadShortGrid(String path)
    {
        DataInputStream stream = Painter.openStream(path);
        try
        {
            if(stream == null)
            {
                return null;
            }
            byte rows = stream.readByte();
            byte cols = stream.readByte();
            short grid[][] = new short[rows][cols];
            for(int i = 0; i < rows; i++)
            {
                for(int j = 0; j < cols; j++)
                    grid[i][j] = stream.readShort();

            }

            stream.close();
            return grid;
        }
        catch(IOException ignored)
        {
            return null;
        }
    }

    /**
     * Same frame layout as readFrameData but with six bytes per unit: n = 6 gives 4 + 6 * 2 = 16
     * bytes.
     */
    static byte[][] loadFrameFile(String path)
    {
        DataInputStream stream = Painter.openStream(path);
        if(stream == null)
            return null;
        byte frames[][] = null;
        try
        {
            byte count = stream.readByte();
            frames = new byte[count][];
            for(int i = 0; i < count; i++)
            {
                int j = (stream.readByte() - 4) * 6 + 4;
                frames[i] = new byte[j];
                for(int k = 0; k < j; k++)
                    frames[i][k] = stream.readByte();

            }

            stream.close();
            return frames;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer("read ")).append(path).append(" error!").toString());
            exception.printStackTrace();
        }
        return frames;
    }

    /**
     * Fills roleClips by entry position, not by name, so it takes at most five entries; the frame
     * file is loaded afterwards whether or not the pak read succeeded.
     */
    static void loadRoleData()
    {
        DataInputStream stream = Painter.openStream("/data/roleClip.pak");
        try
        {
            PakLoader.readPakHeader(stream);
            if(roleClips == null)
                roleClips = new byte[5][][];
            for(int i = 0; i < entryNames.length; i++)
                roleClips[i] = PakLoader.readClipData(stream);

            stream.close();
        }
        catch(Exception ignored) { }
        entryNames = null;
        entryEnds = null;
        roleFrames = PakLoader.loadFrameFile("/data/roleFrame.dat");
    }

    /**
     * Layout: char marker 'A', offsets x and y, two shorts that are read and dropped, a 4x4 short
     * table, the motions, then three trailing shorts. The 4x4 table goes to pendingOrigin, and the
     * scripts are returned, or null on a bad marker or any error.
     */
    static short[][][][] readActionScript(DataInputStream stream)
    {
        try
        {
            if(stream.readChar() != 'A')
            {
                System.out.println("\u9519\u8BEF\u7684\u6570\u636E\u683C\u5F0F");
                return null;
            }
            short offsetX = stream.readShort();
            short offsetY = stream.readShort();
            stream.readShort();
            stream.readShort();
            pendingOrigin = new short[4][4];
            for(int i = 0; i < pendingOrigin.length; i++)
            {
                for(int j1 = 0; j1 < pendingOrigin[i].length; j1++)
                    pendingOrigin[i][j1] = stream.readShort();

                pendingOrigin[i][0] -= offsetX;
                // Shifts the point up by offsetY and back down by column 3; row {50, 80, x, 10}
                // with offsets 20 and 60 becomes {30, 30, x, 10}.
                pendingOrigin[i][1] -= offsetY - pendingOrigin[i][3];
            }

            byte motionCount = stream.readByte();
            short scripts[][][][] = new short[38][][][];
            for(int j = 0; j < motionCount; j++)
            {
                byte motionId = stream.readByte();
                byte frameCount = stream.readByte();
                scripts[motionId] = new short[frameCount][][];
                for(int k = 0; k < frameCount; k++)
                {
                    short commandCount = stream.readShort();
                    // A frame without commands stays null rather than holding an empty array.
                    if(commandCount == 0)
                        continue;
                    scripts[motionId][k] = new short[commandCount][];
                    for(int l = 0; l < commandCount; l++)
                    {
                        short paramCount = stream.readShort();
                        scripts[motionId][k][l] = new short[paramCount];
                        for(int p = 0; p < paramCount; p++)
                        {
                            short value = stream.readShort();
                            // the first value is the command id, the rest are converted
                            scripts[motionId][k][l][p] = (short)(p != 0 ? Template.lookupInt(value) : value);
                        }

                        // Commands 0 to 2 get the same shift as the origins on parameters 1 and 2,
                        // using parameter 4, so they need at least five parameters; a command with
                        // no parameters throws at this index and the whole script returns null.
                        switch(scripts[motionId][k][l][0])
                        {
                        case 0: // '\0'
                        case 1: // '\001'
                        case 2: // '\002'
                            scripts[motionId][k][l][1] = (short)(scripts[motionId][k][l][1] - offsetX);
                            scripts[motionId][k][l][2] = (short)(scripts[motionId][k][l][2] - (offsetY - scripts[motionId][k][l][4]));
                            break;
                        }
                    }

                }

            }

            // The trailing shorts are read only to move past them.
            stream.readShort();
            stream.readShort();
            stream.readShort();
            return scripts;
        }
        catch(Exception ignored)
        {
            System.out.println("\u52A8\u4F5C\u811A\u672C\u8F7D\u5165\u9519\u8BEF!");
        }
        return null;
    }

    /**
     * Per skill: a name and a label, each a short byte length then UTF-8 text, then two bytes and
     * two shorts stored in its data row. On error the arrays keep what was read so far.
     */
    static void readPassiveSkills(DataInputStream stream)
    {
        try
        {
            short count = stream.readShort();
            passiveSkillData = new short[count][4];
            passiveSkillNames = new String[count];
            passiveSkillLabels = new String[count];
            byte textBytes[] = null;
            for(int j = 0; j < count; j++)
            {
                textBytes = new byte[stream.readShort()];
                stream.readFully(textBytes);
                passiveSkillNames[j] = new String(textBytes, "UTF-8");
                textBytes = new byte[stream.readShort()];
                stream.readFully(textBytes);
                passiveSkillLabels[j] = new String(textBytes, "UTF-8");
                passiveSkillData[j][0] = stream.readByte();
                passiveSkillData[j][1] = stream.readByte();
                passiveSkillData[j][2] = stream.readShort();
                passiveSkillData[j][3] = stream.readShort();
            }

        }
        catch(Exception ignored)
        {
            System.out.println("passiveSkill data error!");
        }
    }

    /**
     * Reads a table of (tile id, end) short pairs, where each end counts shorts from the start of
     * the index data. It then returns the run for targetTileId, running from the previous pair's
     * end to its own end.
     */
    public static short[] loadTileIndices()
    {
        short indices[] = null;
        DataInputStream stream = Painter.openStream("/data/tileIndices.dat");
        try
        {
            short entryCount = stream.readShort();
            int i = -1;
            short end = 0;
            short previousEnd = 0;
            int l = 0;
            for(int i1 = 0; i1 < entryCount; i1++)
            {
                short tileId = stream.readShort();
                if(PakLoader.targetTileId == tileId)
                {
                    end = stream.readShort();
                    // For pairs (3,4), (7,10), (9,15) and target 7, previousEnd is 4 and end is
                    // 10, so l is 6.
                    l = end - previousEnd;
                    continue;
                }
                previousEnd = stream.readShort();
            }

            // The stream is now past the table; end - l is the run's start in shorts, doubled for
            // bytes, so the example skips 8 bytes and reads six shorts. A target that is not
            // listed gives an empty array.
            stream.skip((end - l) * 2);
            indices = new short[l];
            for(int j = 0; j < l; j++)
                indices[j] = stream.readShort();

            stream.close();
            return indices;
        }
        catch(Exception exception)
        {
            System.out.println("tileIndices error!!!!!");
            exception.printStackTrace();
        }
        return indices;
    }

    public PakLoader()
    {
    }

}
