import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static drawing, resource and math toolbox.
 *
 * Draw calls do not draw at once: each queues an entry in world coordinates into a display list
 * sorted by its trailing depth z (higher z is drawn later, equal z keeps call order). flush draws
 * the list into the screen translated by the view origin (MapView.viewX/viewY), then clears it.
 * Only drawImage(Graphics, ...) draws at once (the tiles of MapView's buffer).
 *
 * Anchor byte a (0..8): a / 3 is the horizontal place (left, centre, right), a % 3 the vertical
 * one (top, centre, bottom). Transform byte t: bit 0 mirrors horizontally, bit 1 flips vertically.
 *
 * Images are kept under the key set * 1000 + idx; a missing image is null and its draws are
 * skipped. Image files are /img/set/idx.png and tiles /img/tile/name.png (imagePath).
 */
public final class Painter {
    /** Entry kinds of the display list. */
    private static final int REGION = 0, RECT = 1, ROUND_RECT = 2, ARC = 3, ARGB = 4, TEXT = 5, CLIP = 6;
    /** MIDP Sprite transform per transform byte: NONE, MIRROR, MIRROR_ROT180, ROT180. */
    private static final int[] TRANSFORMS = {0, 2, 1, 3};
    /**
     * Every flush draw uses this anchor because queueing has already turned the anchor byte into a
     * top-left position.
     */
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    /** Image set of the first tile layer; layer l uses set tileSetBase + l. */
    static final int tileSetBase = 20;
    /** Entries drawn by the last flush (shown by the debug menu). */
    static short drawCount;

    /** Queued entries, int[] {kind, z, ...}, and the object of each (image or text), in draw order. */
    private static Vector entries = new Vector();
    /**
     * Parallel to entries: refs.elementAt(i) is the image or text of entry i. Both vectors are
     * always inserted into and cleared together.
     */
    private static Vector refs = new Vector();
    /**
     * Keys are Integer(set * 1000 + idx). For example, set 3, idx 12 is key 3012.
     */
    private static Hashtable images = new Hashtable();
    /**
     * One generator shared by random, randomBetween and chance.
     */
    private static Random rnd = new Random();

    // ---- display list ----

    private static void queue(Object ref, int[] entry) {
        // Walks back from the end past the entries of greater z. The new entry lands after every
        // entry of equal z, so equal z keeps call order. For z values [1, 3, 3, 5], a new z 3 goes
        // in at index 3, before the 5.
        int i = entries.size();
        // Calls that come mostly in rising z stop at once, so the usual insert costs little. A
        // call of low z after many high ones walks the whole list.
        while (i > 0 && ((int[]) entries.elementAt(i - 1))[1] > entry[1]) {
            i--;
        }
        entries.insertElementAt(entry, i);
        // Inserted at the same index as its entry, so flush pairs them by position.
        refs.insertElementAt(ref, i);
    }

    /** Queues a source region of img with its w x h box anchored at (x, y). */
    private static void queueRegion(Image img, int x, int y, int sx, int sy, int w, int h, int a, int t, int z) {
        if (img != null) {
            // Anchor offset: (a / 3) and (a % 3) are 0, 1 or 2, so the box moves left or up by 0,
            // half or all of its size. The multiply comes before the halving: w 33 centred gives
            // 33 / 2 = 16. The t & 3 mask keeps any byte within the four TRANSFORMS.
            queue(img, new int[]{REGION, z, x - w * (a / 3) / 2, y - h * (a % 3) / 2, sx, sy, w, h, TRANSFORMS[t & 3]});
        }
    }

    /** Draws the display list into g, then clears it. MainCanvas.paint calls this once a frame. */
    static void flush(Graphics g) {
        int vx = MapView.viewX, vy = MapView.viewY;
        // World coordinates become screen coordinates here. The clip below is given in the
        // translated space, so (vx, vy, 240, 320) is exactly the screen.
        g.translate(-vx, -vy);
        g.setClip(vx, vy, 240, 320);
        // drawText measures with this same font, so text anchors match what is drawn.
        g.setFont(MainCanvas.FONT_SMALL);
        int n = entries.size();
        for (int i = 0; i < n; i++) {
            int[] e = (int[]) entries.elementAt(i);
            Object ref = refs.elementAt(i);
            switch (e[0]) {
                case REGION:
                    // The anchor was already applied when queued, hence TOP_LEFT.
                    g.drawRegion((Image) ref, e[4], e[5], e[6], e[7], e[8], e[2], e[3], TOP_LEFT);
                    break;
                case RECT:
                    g.setColor(e[7]);
                    // e[6] is the fill flag; for ROUND_RECT and ARC it is e[8].
                    if (e[6] != 0) {
                        g.fillRect(e[2], e[3], e[4], e[5]);
                    } else {
                        g.drawRect(e[2], e[3], e[4], e[5]);
                    }
                    break;
                case ROUND_RECT:
                    g.setColor(e[9]);
                    if (e[8] != 0) {
                        g.fillRoundRect(e[2], e[3], e[4], e[5], e[6], e[7]);
                    } else {
                        g.drawRoundRect(e[2], e[3], e[4], e[5], e[6], e[7]);
                    }
                    break;
                case ARC:
                    g.setColor(e[9]);
                    if (e[8] != 0) {
                        g.fillArc(e[2], e[3], e[4], e[5], e[6], e[7]);
                    } else {
                        g.drawArc(e[2], e[3], e[4], e[5], e[6], e[7]);
                    }
                    break;
                case ARGB:
                    // e[4] is the height: the one-row image is drawn once per row, e[3] + 0 to
                    // e[3] + h - 1.
                    for (int r = 0; r < e[4]; r++) {
                        g.drawImage((Image) ref, e[2], e[3] + r, TOP_LEFT);
                    }
                    break;
                case TEXT:
                    g.setColor(e[4]);
                    g.drawString((String) ref, e[2], e[3], TOP_LEFT);
                    break;
                case CLIP:
                    // A CLIP entry replaces the screen clip for every later entry until the end of
                    // this flush. It is set in world coordinates.
                    g.setClip(e[2], e[3], e[4], e[5]);
                    break;
            }
        }
        // Undoes the view translation and restores the full-screen clip, so g is left as it was
        // given.
        g.translate(vx, vy);
        g.setClip(0, 0, 240, 320);
        // A count above 32767 would wrap in the short.
        drawCount = (short) n;
        // Cleared together so the next frame's entries and refs stay index-aligned.
        entries.removeAllElements();
        refs.removeAllElements();
    }

    // ---- queued draws ----

    /** The whole image. */
    static void drawImage(int set, int idx, int x, int y, byte a, byte t, int z) {
        Image img = getImage(set, idx);
        // Checked here because the image's size is needed before queueRegion's own null check.
        if (img != null) {
            queueRegion(img, x, y, 0, 0, img.getWidth(), img.getHeight(), a, t, z);
        }
    }

    /** The source region (sx, sy, w, h) of the image. */
    static void drawImageRegion(int set, int idx, int x, int y, int sx, int sy, int w, int h, byte a, byte t, int z) {
        queueRegion(getImage(set, idx), x, y, sx, sy, w, h, a, t, z);
    }

    /** The source region clip = {sx, sy, w, h} of the image. */
    static void drawImageRegion(int set, int idx, int x, int y, byte[] clip, byte a, byte t, int z) {
        // The & 0xFF reads the signed bytes as 0..255, so a clip region is at most 255 pixels each
        // way.
        queueRegion(getImage(set, idx), x, y, clip[0] & 0xFF, clip[1] & 0xFF, clip[2] & 0xFF, clip[3] & 0xFF, a, t, z);
    }

    /** Cell (col, row) of the image cut into cols x rows equal cells. */
    static void drawImageCell(int set, int idx, int x, int y, int cols, int rows, int col, int row, byte a, byte t, int z) {
        Image img = getImage(set, idx);
        if (img != null) {
            // Cells are the integer share of the size: a 100-wide image in 3 columns gives
            // 33-pixel cells. cols or rows of 0 throws ArithmeticException.
            int w = img.getWidth() / cols, h = img.getHeight() / rows;
            queueRegion(img, x, y, col * w, row * h, w, h, a, t, z);
        }
    }

    /**
     * The decimal digits of v from a strip of glyphs equal cells (digit d is cell d), each step
     * the cell width plus spacing; the anchor places the whole number.
     */
    static void drawNumber(int v, int set, int idx, int x, int y, int glyphs, int spacing, byte a, int z) {
        Image img = getImage(set, idx);
        if (img == null) {
            return;
        }
        String s = String.valueOf(v);
        int w = img.getWidth() / glyphs, h = img.getHeight();
        int n = s.length();
        // The anchor is applied once to the whole width n * (w + spacing) - spacing. Three 8-pixel
        // glyphs with spacing 1 give 26, so a centred number starts 13 to the left.
        x -= (n * (w + spacing) - spacing) * (a / 3) / 2;
        y -= h * (a % 3) / 2;
        for (int i = 0; i < n; i++) {
            // Digit c picks cell c - '0'. Each glyph is queued with anchor 0 and transform 0,
            // since the number is already placed.
            queueRegion(img, x + i * (w + spacing), y, (s.charAt(i) - '0') * w, 0, w, h, 0, 0, z);
        }
    }

    /** Width (bytes 0-1) and height (bytes 2-3) of a frame's box. */
    private static int boxSize(byte[] f, int i) {
        // Unsigned big-endian 16 bits: bytes 0x01, 0x20 give 288.
        return (f[i] & 0xFF) << 8 | f[i + 1] & 0xFF;
    }

    /**
     * One frame part from byte q of f: {clip, x, y, x when mirrored, transform}, placed in the
     * frame box at (left, top) of height h, under the frame's transform t.
     */
    private static void queuePart(Image img, byte[][] clips, byte[] f, int q, int left, int top, int h, int t, int z) {
        // The part's first byte indexes clips; clip c is {sx, sy, w, h} as unsigned bytes.
        byte[] c = clips[f[q]];
        // A mirrored frame takes the part's stored mirrored x (byte 3) instead of computing it
        // from the box width.
        int px = (t & 1) == 0 ? f[q + 1] : f[q + 3];
        // A flipped frame measures from the box bottom: h 40, part y 5 and clip height 10 give y
        // 25. Part offsets are signed bytes, -128..127.
        int py = (t & 2) == 0 ? f[q + 2] : h - f[q + 2] - (c[3] & 0xFF);
        // XOR merges the part's own transform with the frame's: a mirrored part in a mirrored
        // frame is drawn unmirrored.
        queueRegion(img, left + px, top + py, c[0] & 0xFF, c[1] & 0xFF, c[2] & 0xFF, c[3] & 0xFF, 0, f[q + 4] ^ t, z);
    }

    /** Frame number frame of frames: a w x h box (anchored at x, y) of 5-byte parts cut by clips. */
    static void drawFrame(int set, int idx, byte[][] frames, byte[][] clips, int x, int y, int frame, int t, byte a, int z) {
        Image img = getImage(set, idx);
        if (img == null) {
            return;
        }
        byte[] f = frames[frame];
        int w = boxSize(f, 0), h = boxSize(f, 2);
        // A frame is 4 bytes of box size followed by 5-byte parts. Parts are drawn in array order
        // at the same z, so later parts cover earlier ones.
        for (int p = 4; p < f.length; p += 5) {
            queuePart(img, clips, f, p, x - w * (a / 3) / 2, y - h * (a % 3) / 2, h, t, z);
        }
    }

    /**
     * The hero's paper doll: like drawFrame, but each part has 6 bytes, the first the slot s
     * (0..4) whose image is keys[s] (set * 1000 + idx) and whose clips are clips[s].
     */
    static void drawParts(short[] keys, byte[][] frames, byte[][][] clips, int x, int y, int frame, boolean mirror, byte a, int z) {
        byte[] f = frames[frame];
        int w = boxSize(f, 0), h = boxSize(f, 2);
        for (int p = 4; p < f.length; p += 6) {
            int s = f[p];
            // Slot s picks both the image key and the clip table. The part then reads from p + 1
            // exactly like drawFrame's 5 bytes. A missing slot image is skipped by queueRegion.
            // Only mirroring (transform bit 0) is ever passed, never a flip.
            queuePart(getImage(keys[s] / 1000, keys[s] % 1000), clips[s], f, p + 1,
                    x - w * (a / 3) / 2, y - h * (a % 3) / 2, h, mirror ? 1 : 0, z);
        }
    }

    /** Image set/idx at the four corners of the w x h box, mirrored and flipped to frame it. */
    static void drawImageBox(int set, int idx, int x, int y, int w, int h, boolean b, int z) {
        // Anchors 0, 6, 2 and 8 are top-left, top-right, bottom-left and bottom-right. Transforms
        // 0, 1, 2 and 3 mirror and flip one corner image into all four corners.
        drawImage(set, idx, x, y, (byte) 0, (byte) 0, z);
        drawImage(set, idx, x + w, y, (byte) 6, (byte) 1, z);
        drawImage(set, idx, x, y + h, (byte) 2, (byte) 2, z);
        drawImage(set, idx, x + w, y + h, (byte) 8, (byte) 3, z);
    }

    /** A rect, filled or outlined (MIDP sizes: an outline covers w + 1 pixels). */
    static void drawRect(int x, int y, int w, int h, boolean fill, byte a, int rgb, int z) {
        queue(null, new int[]{RECT, z, x - w * (a / 3) / 2, y - h * (a % 3) / 2, w, h, fill ? 1 : 0, rgb});
    }

    /**
     * aw and ah are the corner arc's width and height, as in Graphics.drawRoundRect.
     */
    static void drawRoundRect(int x, int y, int w, int h, int aw, int ah, boolean fill, byte a, int rgb, int z) {
        queue(null, new int[]{ROUND_RECT, z, x - w * (a / 3) / 2, y - h * (a % 3) / 2, w, h, aw, ah, fill ? 1 : 0, rgb});
    }

    /**
     * start and arc are in degrees, as in Graphics.drawArc.
     */
    static void drawArc(int x, int y, int w, int h, int start, int arc, boolean fill, byte a, int rgb, int z) {
        queue(null, new int[]{ARC, z, x - w * (a / 3) / 2, y - h * (a % 3) / 2, w, h, start, arc, fill ? 1 : 0, rgb});
    }

    /**
     * A translucent fill: argb carries the alpha in its top byte. It is drawn as an ARGB image row
     * repeated h times (MicroEmulator's drawRGB ignores the translation and the clip).
     */
    static void fillRect(int x, int y, int w, int h, int argb, int z) {
        // A fresh one-row image on every call. The anchor is not applied, so (x, y) is always the
        // top-left. Image.createRGBImage throws IllegalArgumentException for w of 0 or less.
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        queue(Image.createRGBImage(row, w, 1, true), new int[]{ARGB, z, x, y, h});
    }

    /** Text in MainCanvas.FONT_SMALL. */
    static void drawText(String s, int x, int y, byte a, int rgb, int z) {
        // Width from the font flush sets and height from MainCanvas.FONT_HEIGHT: a centred
        // 60-pixel string moves 30 left.
        queue(s, new int[]{TEXT, z, x - MainCanvas.FONT_SMALL.stringWidth(s) * (a / 3) / 2,
                y - MainCanvas.FONT_HEIGHT * (a % 3) / 2, rgb});
    }

    /** Outlined text: the text one pixel off each way in outline, then on top in rgb. */
    static void drawText(String s, int x, int y, byte a, int outline, int rgb, int z) {
        // All five share z, and equal z keeps call order, so the rgb text queued last is drawn
        // over the four outline copies.
        drawText(s, x - 1, y, a, outline, z);
        drawText(s, x + 1, y, a, outline, z);
        drawText(s, x, y - 1, a, outline, z);
        drawText(s, x, y + 1, a, outline, z);
        drawText(s, x, y, a, rgb, z);
    }

    /**
     * Marked text as split by GameScreen.splitMarkedText: t[0] the characters, t[1] the mark of
     * each. Character i goes to (x + i % perLine * cw, y + i / perLine * lh).
     */
    static void drawChars(char[][] t, int x, int y, int cw, int lh, int perLine, byte a, int z) {
        for (int i = 0; i < t[0].length; i++) {
            // Each character is its own TEXT entry. With perLine 10, character 13 goes to column
            // 3, row 1. perLine 0 throws ArithmeticException.
            drawText(String.valueOf(t[0][i]), x + i % perLine * cw, y + i / perLine * lh, a, markColor(t[1][i]), z);
        }
    }

    /** Clips the entries after this one (in draw order). */
    static void setClip(int x, int y, int w, int h, int z) {
        // A CLIP entry takes its place in the z order too. It also clips entries of higher z
        // queued by other callers, until flush ends.
        queue(null, new int[]{CLIP, z, x, y, w, h});
    }

    /** Draws at once into g (MapView's tile buffer): image key = set * 1000 + idx, untranslated. */
    static void drawImage(Graphics g, int key, int x, int y, int sx, int sy, int w, int h, byte a, int t) {
        // Read straight from the table, not through getImage: not queued, no view translation, and
        // the caller's clip holds.
        Image img = (Image) images.get(new Integer(key));
        if (img != null) {
            g.drawRegion(img, sx, sy, w, h, TRANSFORMS[t & 3], x - w * (a / 3) / 2, y - h * (a % 3) / 2, TOP_LEFT);
        }
    }

    /** Colour of a text mark letter (#A..#W in texts). */
    static int markColor(char c) {
        // 'A' and every letter not listed here give white.
        switch (c) {
            case 'B': // highlight
                return 0xFFFF00;
            case 'C':
                return 0x00FF00;
            case 'D': // item name
                return 0x66CCFF;
            case 'F': // special item
                return 0xFF9900;
            case 'H': // +1
                return 0x33FF33;
            case 'I': // +2
                return 0x3399FF;
            case 'J': // +3
                return 0xCC66FF;
            case 'W':
                return 0xFF3333;
            default: // 'A'
                return 0xFFFFFF;
        }
    }

    // ---- resources ----

    /** The resource as a stream, or null when it is absent. */
    static DataInputStream openStream(String path) {
        // Class.getResourceAsStream yields null for an absent resource, and that null is passed
        // on.
        InputStream in = Painter.class.getResourceAsStream(path);
        return in == null ? null : new DataInputStream(in);
    }

    /** The one path scheme of image files: /img/dir/name.png (dir is the set number or "tile"). */
    static String imagePath(String dir, String name) {
        return "/img/" + dir + "/" + name + ".png";
    }

    /** Loads the image file at path under key; false when it is missing. */
    private static boolean loadImage(int key, String path) {
        try {
            // An existing key is replaced. Only IOException means a missing file; any other
            // exception from createImage propagates.
            images.put(new Integer(key), Image.createImage(path));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static Image getImage(int set, int idx) {
        // Null when that image is not loaded; every queued draw skips a null image.
        return (Image) images.get(new Integer(set * 1000 + idx));
    }

    static int imageSetOf(int key) {
        return key / 1000;
    }

    /** Loads the whole set: images 0, 1, 2, ... up to the first missing file. */
    static void loadImageSet(int set) {
        // Stops at the first missing index, so any image after a gap in the numbering is never
        // loaded. idx must stay below 1000 or it runs into the next set's keys.
        for (int i = 0; loadImage(set * 1000 + i, imagePath(set + "", i + "")); i++) {
        }
    }

    /** Loads the listed images (decimal ids) of the set. */
    static void loadListedImages(int set, String[] ids) {
        for (int i = 0; i < ids.length; i++) {
            // Integer.parseInt throws NumberFormatException on a non-decimal id. The file name
            // uses the id string as given, so "07" loads 07.png as idx 7.
            loadImage(set * 1000 + Integer.parseInt(ids[i]), imagePath(set + "", ids[i]));
        }
    }

    /** Drops the previous map's tiles and loads names[l][i] as image (tileSetBase + l, i). */
    static void loadTileSets(String[][] names) {
        // Drops every key from tileSetBase * 1000 upward. This covers all tile layers, and also
        // any set numbered 20 or above.
        releaseKeys(tileSetBase * 1000, Integer.MAX_VALUE);
        for (int l = 0; l < names.length; l++) {
            for (int i = 0; i < names[l].length; i++) {
                // Tile names are not numbers, so the key uses the position i in the layer's list.
                loadImage((tileSetBase + l) * 1000 + i, imagePath("tile", names[l][i]));
            }
        }
    }

    /** Drops the images whose keys lie in [from, to]. */
    private static void releaseKeys(int from, int to) {
        for (Enumeration e = images.keys(); e.hasMoreElements();) {
            Integer k = (Integer) e.nextElement();
            if (k.intValue() >= from && k.intValue() <= to) {
                images.remove(k);
            }
        }
    }

    static void releaseImageSet(int set) {
        // Each set owns the 1000 keys set * 1000 .. set * 1000 + 999.
        releaseKeys(set * 1000, set * 1000 + 999);
    }

    /** Drops one image; idx -1 names no image, so nothing is dropped. */
    static void releaseImage(int set, int idx) {
        images.remove(new Integer(set * 1000 + idx));
    }

    // ---- math ----

    /** 0..n, both included. */
    static int random(int n) {
        return randomBetween(0, n);
    }

    /** a..b, both included, in either order. */
    static int randomBetween(int a, int b) {
        // nextInt(n) yields 0..n-1, so the + 1 makes b reachable. randomBetween(5, 2) is 2 +
        // nextInt(4), i.e. 2..5.
        return Math.min(a, b) + rnd.nextInt(Math.abs(b - a) + 1);
    }

    /** True pct times in 100. */
    static boolean chance(int pct) {
        // Draws 0..99: chance(0) is never true, and 100 or more is always true.
        return randomBetween(0, 99) < pct;
    }

    static int percent(int v, int p) {
        // Multiplies first, then truncates toward zero: percent(7, 50) is 3. v * p must fit in an
        // int.
        return v * p / 100;
    }

    /** The value at level index lvl: level index 0 is the base. */
    static int growth(int base, int inc, int lvl) {
        // growth(10, 3, 2) is 16.
        return base + inc * lvl;
    }

    /** Do rects a and b overlap? Rects are (left, bottom, w, h): x..x+w by y-h..y. */
    static boolean hitTest(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Strict comparisons, so rects that only share an edge do not overlap. y is the bottom
        // edge, and the rect spans y - h to y.
        return ax < bx + bw && bx < ax + aw && ay - ah < by && by - bh < ay;
    }

    /** Is point (px, py) inside the rect (left, bottom, w, h)? */
    static boolean contains(int px, int py, int x, int y, int w, int h) {
        // A point is a 0 x 0 rect: inside means x < px < x + w and y - h < py < y. A point on any
        // edge is outside.
        return hitTest(px, py, 0, 0, x, y, w, h);
    }

    static boolean hasFlag(int flags, int bit) {
        // Bits count from 0: hasFlag(5, 2) is true.
        return (flags >> bit & 1) != 0;
    }

    /** Field i of a motion step. */
    static int readValue(byte[] step, int field) {
        // The signed byte value, -128..127.
        return step[field];
    }
}
