/*
 * Loads a tile map from a pak archive and draws it. Ground tiles are cached in a wrap-around
 * off-screen buffer, while overlay tiles, deck objects, effects, a marker and a level banner are
 * queued to Painter with depth values. load runs unload, createBuffer, initMap (which reads the
 * map file and its tile sets) and then loadDeck, advancing GameView.loadStage as it goes. Most map
 * state is static, so tileAt, canPass and the scroll code always read the map that was loaded
 * last. setView, centerOn or scrollTo set the view origin viewX/viewY, and render reads it;
 * scrollTo can run a ScriptRunner label once the view reaches its target.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {
    static int screenWidth, screenHeight;
    static byte tileWidth, tileHeight;
    /**
     * mapSize[0] is the column count and mapSize[1] the row count, in tiles. Every layer read in
     * loadMapFile overwrites them, so the last layer's size is the one kept.
     */
    static int[] mapSize = new int[2];
    static int mapPixelWidth, mapPixelHeight;
    static int viewX, viewY;
    static GameView game;
    /**
     * Depth values go to Painter draw calls as their last argument. Several callers add a y
     * coordinate to DEPTH_ITEMS, so within that band depth grows with y.
     */
    static final short DEPTH_GROUND = 0;
    static final short DEPTH_ITEMS = 1000;
    static final short DEPTH_UNITS = 2000;
    static final short DEPTH_EFFECTS = 3000;
    static final short DEPTH_MARKER = 5000;
    static final short DEPTH_OVERLAY = 10000;
    static final short DEPTH_TOP = 11000;
    static final short DEPTH_BANNER = 12000;
    static final short DEPTH_NONE = 20000;
    byte mapLevel;
    String bannerText;
    String mapName;
    String pakKey;
    static int mapTotal;
    short[] items;
    String[] tags;
    byte enemyLevel;
    short enemyId;
    /**
     * tileLayers[layer][column * rows + row] holds one byte per tile: the top two bits are the
     * transform and the low six bits are the sprite index. The readers below treat a value of -1
     * as no tile.
     */
    static byte[][] tileLayers;
    /**
     * tileFlags[layer][spriteIndex] holds the flag word for each tile-set entry, tested with
     * Painter.hasFlag; tileNames holds the tile-set names for each layer.
     */
    static short[][] tileFlags;
    static String[][] tileNames;
    static int layerCount;
    static int markerPosX;
    static int markerPosY;
    /**
     * At -1 the marker is off. Otherwise the marker is drawn only while mapLevel equals this
     * value.
     */
    static int markerType = -1;
    static int defaultMusic;
    /**
     * Each element is a short[5] of {sprite, x, y, frame, id}, where x and y are added to the view
     * origin when drawn.
     */
    static Vector effects = new Vector();

    /**
     * Indices 0, 1 and 2 map to the ground, items and units depths; any other index gives
     * DEPTH_NONE.
     */
    public static short layerForIndex(int layerIdx) {
        switch (layerIdx) {
            case 0:
                return DEPTH_GROUND;
            case 1:
                return DEPTH_ITEMS;
            case 2:
                return DEPTH_UNITS;
            default:
                return DEPTH_NONE;
        }
    }

    byte[] easeTable = {-30, -24, -20, -16, -12, -8, -4, 0,
                        0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, -4, -8, -12, -16, -20, -24, -30};
    byte tickPhase;
    boolean bannerVisible;
    static boolean bannerEnabled = true;
    byte bannerTick;
    public static final byte LAYER_NONE = 0;
    public static final byte LAYER_BASE = 1;
    public static final byte LAYER_MID = 2;
    public static final byte LAYER_TOP = 3;
    public static final byte FACING_DOWN = 0;
    public static final byte FACING_LEFT = 1;
    public static final byte FACING_RIGHT = 2;
    public static final byte FACING_UP = 3;
    public static final byte STATE_IDLE = 4;
    public static final byte STATE_MOVE = 5;
    public static final byte STATE_ATTACK = 6;
    /**
     * Each unitTable row holds [0] unit id, [1] image number, [2] depth rule, [3] and [4] draw
     * offset, [5] and [6] hit width and height.
     */
    static short[][] unitTable;
    /**
     * Each objects row holds [0] unit id, [1] x, [2] y, [3] transform. objectStates is parallel to
     * it: 0 means idle and hittable, and nonzero values drive the one-shot animation in
     * drawObjects.
     */
    static short[][] objects;
    static byte[] objectStates;
    /**
     * The most pixels scrollTo moves the view per call on each axis.
     */
    public static int scrollStep = 16;
    /**
     * Screen point where a target is placed when centering. load sets it to the screen middle,
     * shifted 40 pixels down.
     */
    int centerX;
    int centerY;
    /**
     * While set, scrollTo fires the listener once the view reaches its target, and then clears the
     * flag.
     */
    static boolean waitingArrival;
    ScriptRunner listener;
    short listenerId;
    /**
     * Tile-aligned image about one tile larger than the screen on each axis. It is created once
     * and reused across loads; the cached* fields give the inclusive tile rectangle it currently
     * holds.
     */
    Image buffer;
    int bufferWidth;
    int bufferHeight;
    Graphics bufferGraphics;
    boolean bufferDirty;
    int cachedLeft;
    int cachedTop;
    int cachedRight;
    int cachedBottom;

    public MapView(GameView v, int w, int h) {
        screenWidth = w;
        screenHeight = h;
        setView(0, 0);
        game = v;
    }

    /**
     * Clears effects and drops the tile arrays. The buffer, objects and unitTable are kept.
     */
    public void unload() {
        effects.removeAllElements();
        tileLayers = null;
        tileFlags = null;
        tileNames = null;
        System.gc();
    }

    /**
     * The eight record entries are keys into the Config stage tables for level, banner text, map
     * name, deck key, enemy id, enemy level, item list and tags.
     */
    public void loadRecord(short[] record) {
        enemyLevel = 1;
        items = new short[]{3};
        tags = new String[]{"\u86c7"};
        mapLevel = (byte) Config.lookupInt(record[0], Config.stageStrings, Config.stageInts);
        bannerText = Config.lookupString(record[1], Config.stageStrings);
        mapName = Config.lookupString(record[2], Config.stageStrings);
        pakKey = Config.lookupString(record[3], Config.stageStrings);
        enemyId = (short) Config.lookupInt(record[4], Config.stageStrings, Config.stageInts);
        enemyLevel = (byte) Config.lookupInt(record[5], Config.stageStrings, Config.stageInts);
        items = Config.lookupShorts(record[6], Config.stageLists);
        // A stored string equal to "null" means no tags; any other string is split on commas.
        if (Config.lookupString(record[7], Config.stageStrings).equals("null")) {
            tags = null;
        } else {
            tags = Config.split(Config.lookupString(record[7], Config.stageStrings), ",");
        }
    }

    /**
     * The order matters: unload drops the old arrays, and createBuffer marks the buffer dirty so
     * the first render repaints the whole view. initMap has to come before loadDeck, because
     * drawing objects needs the map's tile sizes.
     */
    public void load() {
        unload();
        GameView.loadStage = 11;
        createBuffer();
        GameView.loadStage = 12;
        // objects is cleared so that any draw during loading skips the previous deck.
        objects = null;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2 + 40;
        MainCanvas.showHint("\u5730\u56fe\u6570\u636e", false);
        initMap();
        GameView.loadStage = 13;
        MainCanvas.showHint("\u5730\u56fe\u6570\u636e", false);
        MainCanvas.showHint("\u88c5\u9970\u7269", false);
        loadDeck();
        GameView.loadStage = 14;
        MainCanvas.showHint("\u88c5\u9970\u7269", true);
        onEnter();
        // onEnter is an empty hook. After it, pickups and projectiles are emptied and the fighter
        // target is reset.
        GameView.pickups.removeAllElements();
        GameView.projectiles.removeAllElements();
        Fighter.targetIndex = -1;
        GameView.loadStage = 15;
    }

    void loadDeck() {
        objects = null;
        // Reads the object table keyed by pakKey. The new objectStates array is all zero, so every
        // object starts idle.
        objects = PakLoader.loadShortTable("/data/deck.pak", pakKey);
        objectStates = new byte[objects.length];
        collectLabels();
    }

    void initMap() {
        System.out.println(new StringBuffer().append("mapDat  ").append(mapName).toString());
        GameView.loadStage = 121;
        loadMapFile(mapName);
        GameView.loadStage = 122;
        Painter.loadTileSets(tileNames);
        GameView.loadStage = 123;
        // Pixel size is tile count times tile size, taken from the last layer read; for example,
        // 15 columns of 16 pixels give 240.
        mapPixelWidth = mapSize[0] * tileWidth;
        mapPixelHeight = mapSize[1] * tileHeight;
    }

    /**
     * Layout of an entry: an unsigned byte layer count, then for each layer unsigned column and
     * row counts, signed tile width and height, columns*rows tile bytes, and a short entry count
     * followed by that many (length byte, name bytes, short flags) records. When the entry is
     * missing, tileLayers stays null from unload, and render then draws nothing.
     */
    public void loadMapFile(String path) {
        DataInputStream input = Painter.openStream("/data/map.pak");
        int offset = PakLoader.seekEntry(input, path);
        // Short.parseShort throws NumberFormatException unless the map name is a decimal number in
        // short range.
        PakLoader.targetTileId = Short.parseShort(path);
        try {
            if (offset == -1) {
                input.close();
                return;
            }
            layerCount = unsignedByte(input.readByte());
            tileLayers = new byte[layerCount][];
            tileFlags = new short[layerCount][];
            tileNames = new String[layerCount][];
            for (int l = 0; l < layerCount; l++) {
                mapSize[0] = unsignedByte(input.readByte());
                mapSize[1] = unsignedByte(input.readByte());
                tileWidth = input.readByte();
                tileHeight = input.readByte();
                int tiles = mapSize[0] * mapSize[1];
                tileLayers[l] = new byte[tiles];
                input.readFully(tileLayers[l]);
                short numTiles = input.readShort();
                tileNames[l] = new String[numTiles];
                tileFlags[l] = new short[numTiles];
                for (int i = 0; i < numTiles; i++) {
                    byte nameLen = input.readByte();
                    byte[] nameBuf = new byte[nameLen];
                    input.readFully(nameBuf);
                    tileNames[l][i] = new String(nameBuf);
                    tileFlags[l][i] = input.readShort();
                }
            }
            input.close();
        } catch (IOException ex) {
            System.out.println("************* Read Map Error !!! ******************");
        }
    }

    /**
     * Draws the cached ground from the buffer, queues overlay tiles, draws objects and letterbox
     * bars, and then the marker. It returns at once when no map is loaded.
     */
    public void render(Graphics g) {
        if (tileLayers == null) {
            return;
        }
        drawViewport(g, viewX, viewY);
        drawTiles(g);
        drawLetterbox();
        drawMarker();
    }

    private void drawMarker() {
        if (markerType == -1 || mapLevel != markerType) {
            return;
        }
        // globalTick % 4 / 2 gives 0, 0, 1, 1, so the source x alternates between 0 and 27 every
        // two ticks, switching between two 27-pixel frames.
        Painter.drawImageRegion(9, 1, markerPosX - 5, markerPosY, MainCanvas.globalTick % 4 / 2 * 27, 0, 27, 44, (byte) 2, (byte) 0, DEPTH_ITEMS + markerPosY);
    }

    /**
     * Each value is cast to short, so values outside the short range wrap.
     */
    static void addEffect(int sprite, int x, int y, int frame, int id) {
        effects.addElement(new short[]{(short) sprite, (short) x, (short) y, (short) frame, (short) id});
    }

    /**
     * Removes every effect with this id, scanning from the end so that removal does not shift the
     * entries still to be visited. firstSprite ends up as the sprite of the lowest-index removed
     * entry. The sprite is released only if no earlier-scanned remaining effect uses it. If
     * nothing matched, -1 is passed to releaseImage.
     */
    static void removeEffects(int id) {
        int count = effects.size();
        short firstSprite = -1;
        int searching = 1;
        for (int i = count - 1; i >= 0; i--) {
            short[] e = (short[]) effects.elementAt(i);
            if (e[0] == firstSprite) {
                searching = 0;
            }
            if (e[4] == id) {
                effects.removeElementAt(i);
                firstSprite = e[0];
            }
        }
        if (searching != 0) {
            Painter.releaseImage(1, firstSprite);
        }
    }

    /**
     * Every effect is drawn at DEPTH_EFFECTS, offset by the view origin, with e[3] passed in the
     * slot other calls use for a transform.
     */
    void drawEffects() {
        int count = effects.size();
        for (int i = 0; i < count; i++) {
            short[] e = (short[]) effects.elementAt(i);
            Painter.drawImage(1, e[0], viewX + e[1], viewY + e[2], (byte) 0, (byte) e[3], DEPTH_EFFECTS);
        }
    }

    /**
     * Fills a fixed 240x320 area, whatever screenWidth and screenHeight are.
     */
    public void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Does nothing when bannerEnabled is false; otherwise it restarts the animation from tick 0.
     */
    void startBanner() {
        if (!bannerEnabled) {
            return;
        }
        bannerVisible = true;
        bannerTick = 0;
    }

    /**
     * x and y are the top-left of the visible area. The 85-pixel bar is centered horizontally and
     * sits 2 pixels above the vertical middle.
     */
    void drawBanner(int x, int y) {
        if (!bannerVisible) {
            return;
        }
        byte len = (byte) bannerText.length();
        int cx = x + (screenWidth - 85) / 2;
        int cy = y + screenHeight / 2 - 2;
        // The banner's bar grows for 8 ticks, then the shade expands upward for one font height,
        // then goes on growing downward and uncovers the enemy-level line. bannerTick rises by 2 per
        // frame and resets at 80, after about 40 frames.
        if (bannerTick < 8) {
            // The clip width grows as 145 * tick / 7. Since the tick is even, it takes the values
            // 0, 41, 82 and 124 at ticks 0, 2, 4 and 6.
            Painter.setClip(cx - 30, cy, 145 * bannerTick / 7, 3, 9998);
        } else if (bannerTick < MainCanvas.FONT_HEIGHT + 7) {
            Painter.setClip(x, cy - (bannerTick - 7), screenWidth, 3 + (bannerTick - 7), 9998);
        } else {
            Painter.setClip(x, cy - MainCanvas.FONT_HEIGHT, screenWidth, bannerTick + 3, 9998);
        }
        Painter.drawRect(cx, cy, 85, 3, true, (byte) 0, 7829367, 9998);
        Painter.drawRect(cx + 1, cy + 1, 85 - 2, 1, true, (byte) 0, 16777215, 9998);
        int color = 6711657;
        // Once the tick passes 2 * FONT_HEIGHT + 10, the second text color blinks: black on ticks
        // divisible by 4 and grey otherwise.
        if (bannerTick > MainCanvas.FONT_HEIGHT * 2 + 10) {
            color = MainCanvas.globalTick % 4 == 0 ? 0 : 6711657;
        }
        if (bannerTick < MainCanvas.FONT_HEIGHT + 7) {
            Painter.drawText(bannerText, x + screenWidth / 2, cy - MainCanvas.FONT_HEIGHT, (byte) 3, 16777215, 9998);
        } else {
            Painter.drawText(bannerText, x + screenWidth / 2, cy - MainCanvas.FONT_HEIGHT, (byte) 3, 16777215, color, 9998);
        }
        // The enemy-level line is shown only for a positive level. At tick 2 * FONT_HEIGHT + 3 it
        // switches from the '>' label in plain white to the ':' label drawn with the blinking
        // second color.
        if (enemyLevel > 0) {
            if (bannerTick < MainCanvas.FONT_HEIGHT + 3 + MainCanvas.FONT_HEIGHT) {
                Painter.drawText(new StringBuffer().append("\u654c\u4eba\u7b49\u7ea7>").append(enemyLevel).toString(), x + screenWidth / 2, cy + 3, (byte) 3, 16777215, 9998);
            } else {
                Painter.drawText(new StringBuffer().append("\u654c\u4eba\u7b49\u7ea7:").append(enemyLevel).toString(), x + screenWidth / 2, cy + 3, (byte) 3, 16777215, color, 9998);
            }
        }
        // Restores the full-view clip so later draws are not cut to the banner's shade.
        Painter.setClip(x, y, screenWidth, screenHeight, 9998);
        bannerTick += 2;
        if (bannerTick >= 80) {
            bannerTick = 0;
            bannerVisible = false;
        }
    }

    /**
     * Draws the objects first. Then, on an axis where the map is smaller than the screen, black
     * bars at depth 1111 fill both margins. For example, a 160-pixel-wide map on a 240-pixel
     * screen gives sx = 40, with bars of 40 pixels on each side.
     */
    public void drawLetterbox() {
        drawObjects();
        int w = mapSize[0] * tileWidth;
        int h = mapSize[1] * tileHeight;
        int sx = (screenWidth - w) / 2;
        int sy = (screenHeight - h) / 2;
        if (sx > 0) {
            Painter.drawRect(viewX, viewY, sx, screenHeight, true, (byte) 0, 0, 1111);
            Painter.drawRect(viewX + w + sx, viewY, sx, screenHeight, true, (byte) 0, 0, 1111);
        }
        if (sy > 0) {
            Painter.drawRect(viewX, viewY, screenWidth, sy, true, (byte) 0, 0, 1111);
            Painter.drawRect(viewX, viewY + h + sy, screenWidth, sy, true, (byte) 0, 0, 1111);
        }
    }

    /**
     * Linear search on the unit id in column 0; returns the row index, or -1 when the id is
     * absent.
     */
    int findUnitIndex(int id) {
        for (int i = 0; i < unitTable.length; i++) {
            if (unitTable[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Depth rule -1 gives fixed depth 2, 0 gives y + DEPTH_ITEMS, 1 gives DEPTH_EFFECTS, and any
     * other rule keeps y. The switch below chooses an animation by unitTable row index, not by
     * unit id, and each case uses continue to move to the next object.
     */
    public void drawObjects() {
        if (objects == null) {
            return;
        }
        for (int i = 0; i < objects.length; i++) {
            short type = objects[i][0];
            short x = objects[i][1];
            short y = objects[i][2];
            byte dir = (byte) objects[i][3];
            int idx = findUnitIndex(type);
            if (idx != -1) {
                short ox = unitTable[idx][3];
                short oy = unitTable[idx][4];
                short unitImage = unitTable[idx][1];
                short depthRule = unitTable[idx][2];
                short layer = y;
                switch (depthRule) {
                    case -1:
                        layer = 2;
                        break;
                    case 0:
                        layer = (short) (y + DEPTH_ITEMS);
                        break;
                    case 1:
                        layer = DEPTH_EFFECTS;
                        break;
                }
                // Row 16 is hidden while flag 340 equals 1 and scriptId is 82.
                if (idx != 16 || Config.flags[340] != 1 || GameView.scriptId != 82) {
                    switch (idx) {
                        case 6:
                        case 17:
                        case 18:
                            // A three-cell strip whose cell index globalTick / 2 % 3 advances
                            // every two ticks.
                            Painter.drawImageCell(2, unitImage, x + ox, y + oy, 3, 1, MainCanvas.globalTick / 2 % 3, 0, (byte) 2, dir, layer);
                            continue;
                        case 19:
                        case 20:
                            byte[][] shadowFrames = new byte[][]{{0, 0, 51, 55}, {76, 61, 14, 10}, {51, 0, 46, 49}, {0, 55, 71, 30}, {0, 85, 27, 32}, {27, 85, 30, 33}};
                            byte[][] poseData = new byte[][]{{0, 30, 0, 33, 5, 0, 0, 0, 0}, {0, 27, 0, 32, 4, 0, 0, 0, 0}, {0, 46, 0, 49, 2, 0, 0, 0, 0}, {0, 65, 0, 55, 0, 14, 0, 0, 0, 1, 0, 26, 51, 0}, {0, 71, 0, 30, 3, 0, 0, 0, 0}};
                            byte[][] poseOffsets = new byte[][]{{0, 0}, {0, 0}, {-10, 3}, {-24, 10}, {-24, 2}};
                            // In state 0 the idle pose is chosen by 20 - unitImage. States 1 to 3
                            // draw pose state + 1 with that state's offset and then advance the
                            // state on each draw. At state 4 only the default case is reached, so
                            // the object is no longer drawn, and findObjectAt already ignores it.
                            switch (objectStates[i]) {
                                case 0:
                                    Painter.drawFrame(2, 19, poseData, shadowFrames, x + ox, y + oy, 20 - unitImage, 0, (byte) 2, layer);
                                    continue;
                                case 1:
                                case 2:
                                case 3:
                                    Painter.drawFrame(2, 19, poseData, shadowFrames, x + ox + poseOffsets[objectStates[i]][0], y + oy + poseOffsets[objectStates[i]][1], objectStates[i] + 1, 0, (byte) 2, layer);
                                    objectStates[i] = (byte) (objectStates[i] + 1);
                                    continue;
                                default:
                                    continue;
                            }
                        case 22:
                            Painter.drawImageCell(2, unitImage, x + ox, y + oy, 4, 1, MainCanvas.globalTick / 2 % 4, 0, (byte) 2, dir, layer);
                            continue;
                        case 25:
                            Painter.drawImageCell(2, unitImage, x + ox, y + oy, 2, 1, MainCanvas.globalTick / 2 % 2, 0, (byte) 2, dir, layer);
                            continue;
                        case 27:
                        case 28:
                            byte[][] frames = {{0, 0, 8, 11}, {9, 2, 12, 8}, {21, 1, 7, 10}};
                            byte[][] dirs = {{0, 8}, {16, 3}, {32, 0}, {46, 4}, {64, 12}, {43, 13}, {11, 15}};
                            // Adding i * 4 gives each object its own phase. The seven positions
                            // step every two ticks, and the frame is (dirIdx + 1) % 3.
                            int dirIdx = (MainCanvas.globalTick + i * 4) / 2 % 7;
                            Painter.drawImageRegion(2, unitImage, x + ox + dirs[dirIdx][0], y + oy + dirs[dirIdx][1] - 24, frames[(dirIdx + 1) % 3], (byte) 2, dir, layer);
                            continue;
                        case 34:
                            Painter.drawImageCell(2, unitImage, x + ox, y + oy, 3, 1, (MainCanvas.globalTick + i * 3) / 2 % 3, 0, (byte) 2, dir, layer);
                            continue;
                        case 35:
                            // Two 24-pixel halves are drawn, the second with transform 1. A third
                            // piece rises 8 pixels on frame 1.
                            int frame = (MainCanvas.globalTick + i) / 2 % 2;
                            Painter.drawImageRegion(2, unitImage, x + ox, y + oy, 0, frame * 27, 24, 26, (byte) 2, (byte) 0, layer);
                            Painter.drawImageRegion(2, unitImage, x + ox, y + oy, 24, frame * 27, 24, 26, (byte) 2, (byte) 1, layer);
                            Painter.drawImageRegion(2, unitImage, x + ox + 17, y + oy - 16 - frame * 8, 25, 0, 12, 26, (byte) 2, (byte) 0, layer);
                            continue;
                        case 36:
                            Painter.drawImageCell(2, unitImage, x + ox, y + oy, 4, 1, (MainCanvas.globalTick + i * 3) / 2 % 4, 0, (byte) 2, dir, layer);
                            continue;
                        case 40:
                            byte[][] tongueFrames = {{1, 15, 12, 10}, {0, 0, 15, 14}, {15, 0, 20, 18}, {35, 0, 24, 22}};
                            int tf = (MainCanvas.globalTick + i * 3) / 2 % 4;
                            Painter.drawImageRegion(2, unitImage, x + ox + 12, y + oy - 11, tongueFrames[tf], (byte) 4, dir, layer);
                            continue;
                        case 41:
                            // Depth is raised by 48 so this unit's image gets a higher depth value
                            // than the layer computed above.
                            Painter.drawImage(2, unitImage, x + ox, y + oy, (byte) 2, dir, layer + 48);
                            continue;
                        default:
                            Painter.drawImage(2, unitImage, x + ox, y + oy, (byte) 2, dir, layer);
                            continue;
                    }
                }
            }
        }
    }

    /**
     * Collects the distinct image numbers of the deck's known units as strings, and loads each one
     * once into Painter group 2.
     */
    void collectLabels() {
        if (objects == null) {
            return;
        }
        Vector v = new Vector();
        for (int i = 0; i < objects.length; i++) {
            int idx = findUnitIndex(objects[i][0]);
            if (idx >= 0) {
                String label = new StringBuffer().append(unitTable[idx][1]).append("").toString();
                if (!v.contains(label)) {
                    v.addElement(label);
                }
            }
        }
        String[] labels = new String[v.size()];
        v.copyInto(labels);
        Painter.loadListedImages(2, labels);
    }

    void onEnter() {
    }

    public static void setView(int x, int y) {
        viewX = x;
        viewY = y;
    }

    /**
     * Places (x, y) at the center point and clamps the view to the range 0 to mapPixel - screen. A
     * map smaller than the screen instead gets a negative offset that centers it. For example, a
     * 320-pixel map, a 240-pixel screen, x = 300 and centerX = 120 give 180, clamped to 80.
     */
    public void centerOn(int x, int y) {
        viewX = (short) (x - centerX);
        viewX = (short) Math.max((int) viewX, 0);
        if (mapPixelWidth >= screenWidth) {
            viewX = (short) Math.min((int) viewX, (int) (mapPixelWidth - screenWidth));
        } else {
            viewX = (mapPixelWidth - screenWidth) / 2;
        }
        viewY = (short) (y - centerY);
        viewY = (short) Math.max((int) viewY, 0);
        if (mapPixelHeight >= screenHeight) {
            viewY = (short) Math.min((int) viewY, (int) (mapPixelHeight - screenHeight));
        } else {
            viewY = (mapPixelHeight - screenHeight) / 2;
        }
    }

    /**
     * Moves each axis by scrollStep toward the view that centers the target, snapping when within
     * one step, then clamps as centerOn does. For example, viewX 0, centerX 120 and targetX 300
     * give a gap of 180, so viewX becomes 16, then 32, and so on.
     */
    public void scrollTo(int targetX, int targetY) {
        if (Math.abs((targetX - viewX) - centerX) > scrollStep) {
            if (targetX - viewX >= centerX) {
                viewX += scrollStep;
            } else {
                viewX -= scrollStep;
            }
        } else {
            viewX = (short) (targetX - centerX);
        }
        viewX = (short) Math.max((int) viewX, 0);
        int w = mapSize[0] * tileWidth;
        if (w >= screenWidth) {
            viewX = (short) Math.min((int) viewX, (int) (w - screenWidth));
        } else {
            viewX = (w - screenWidth) / 2;
        }
        if (Math.abs((targetY - viewY) - centerY) > scrollStep) {
            if (targetY - viewY >= centerY) {
                viewY += scrollStep;
            } else {
                viewY -= scrollStep;
            }
        } else {
            viewY = (short) (targetY - centerY);
        }
        viewY = (short) Math.max((int) viewY, 0);
        int ph = mapSize[1] * tileHeight;
        if (ph >= screenHeight) {
            viewY = (short) Math.min((int) viewY, (int) (ph - screenHeight));
        } else {
            viewY = (ph - screenHeight) / 2;
        }
        // Arrival is checked on every call, so the listener fires on the first call that lands on
        // the target view.
        if (waitingArrival && isAtView(targetX, targetY)) {
            waitingArrival = false;
            fireListener();
        }
    }

    /**
     * Works out the clamped view for (x, y) the same way scrollTo does, and compares it with the
     * current origin.
     */
    public boolean isAtView(int x, int y) {
        short tx = (short) Math.max((short) (x - centerX), 0);
        int w = mapSize[0] * tileWidth;
        int vx = w >= screenWidth ? (short) Math.min((int) tx, (int) (w - screenWidth)) : (short) (w - screenWidth) / 2;
        short ty = (short) Math.max((short) (y - centerY), 0);
        int ph = mapSize[1] * tileHeight;
        int vy = ph > screenHeight ? (short) Math.min((int) ty, (int) (mapSize[1] * tileHeight - screenHeight)) : (ph - screenHeight) / 2;
        return viewX == vx && viewY == vy;
    }

    public void setListener(ScriptRunner s, short label) {
        listener = s;
        listenerId = label;
    }

    /**
     * Clears the listener after running its label, so each setListener fires at most once; with no
     * listener it does nothing.
     */
    public void fireListener() {
        if (listener != null) {
            listener.executeLabel(listenerId);
            listener = null;
        }
    }

    /**
     * Coordinates are world pixels. Anything outside the map is blocked, and so is a point whose
     * layer-0 tile is empty. On every layer, a tile that is present must carry flag 15; empty
     * upper-layer tiles do not block.
     */
    public boolean canPass(int x, int y) {
        if (x < 0 || x >= tileWidth * mapSize[0] || y < 0 || y >= tileHeight * mapSize[1]) {
            return false;
        }
        for (int i = 0; i < layerCount; i++) {
            if (tileAt(x, y, i) == -1) {
                if (i == 0) {
                    return false;
                }
            } else if (!tileHasFlag(x, y, i)) {
                return false;
            }
        }
        return true;
    }

    public boolean tileHasFlag(int x, int y, int z) {
        if (tileAt(x, y, z) == -1) {
            return false;
        }
        // Flag 15 is read from the flag word of the tile's sprite entry in that layer.
        return Painter.hasFlag(tileFlags[z][tileIndex(tileAt(x, y, z))], (byte) 15);
    }

    // Layers are stored column by column.
    public static byte tileAt(int worldX, int worldY, int layer) {
        // With 20 rows and 16-pixel tiles, the point (40, 50) is column 2, row 3, so the index is
        // 43. Integer division truncates toward zero, so coordinates from -15 to -1 fall in column
        // or row 0.
        int idx = worldX / tileWidth * mapSize[1] + worldY / tileHeight;
        if (idx >= 0 && idx < tileLayers[layer].length) {
            return tileLayers[layer][idx];
        }
        return -1;
    }

    // Top two bits of a tile value hold its transform.
    public static int tileTransform(int val) {
        // Tile bytes arrive sign-extended. For example, byte 0x85 (-123) gives transform 2 here
        // and sprite 5 from tileIndex.
        return val >> 6 & 3;
    }

    public static int tileFlagBit(int val) {
        // Shifting left 1 and then right 7 moves bit 6 of val to bit 0; for example, 0x40 gives 1.
        return val << 1 >> 7 & 1;
    }

    // Low six bits of a tile value hold the sprite index.
    public static int tileIndex(int val) {
        return val & 63;
    }

    static int unsignedByte(byte b) {
        // Maps negative bytes into the range 128 to 255; for example, -1 gives 255.
        return b < 0 ? b + 256 : b;
    }

    /**
     * Returns the first idle object whose unit has a nonzero hit width and height and whose box
     * contains the point, or -1.
     */
    public int findObjectAt(int x, int y) {
        if (objects == null) {
            return -1;
        }
        for (int i = 0; i < objects.length; i++) {
            int idx = findUnitIndex(objects[i][0]);
            if (idx != -1) {
                short w = unitTable[idx][5];
                short h = unitTable[idx][6];
                if (w != 0 && h != 0 && Painter.contains(x, y, objects[i][1], objects[i][2], w, h) && objectStates[i] == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static int tileSpriteIndex(int val) {
        return val & 63;
    }

    public int spriteAt(int x, int y, int z) {
        return tileSpriteIndex(tileAt(x, y, z));
    }

    /**
     * Returns -1 for an empty tile, 1 when flag 14 is set, 2 when only flag 13 is set, and 0
     * otherwise.
     */
    private int flagState(int val, int z) {
        if (val == -1) {
            return -1;
        }
        if (Painter.hasFlag(tileFlags[z][tileIndex(val)], (byte) 14)) {
            return 1;
        }
        if (Painter.hasFlag(tileFlags[z][tileIndex(val)], (byte) 13)) {
            return 2;
        }
        return 0;
    }

    /**
     * Only tiles on layers 1 and up that have flag 14 or 13 are queued here with a depth; all
     * other tiles appear only in the buffer. It covers screen / tile + 2 columns and rows from the
     * view's top-left tile, for example 240 / 16 + 2 = 17 columns.
     */
    public void drawTiles(Graphics g) {
        int sx = viewX / tileWidth;
        int sy = viewY / tileHeight;
        int startIdx = sx * mapSize[1] + sy;
        sx = screenWidth / tileWidth + 2;
        sy = screenHeight / tileHeight + 2;
        for (int i = 0; i < sx; i++) {
            int rowStart = startIdx + i * mapSize[1];
            for (int center = rowStart; center < rowStart + sy; center++) {
                if (center < tileLayers[0].length && center >= 0) {
                    // drawY and drawX are computed with swapped names: drawY is the column's pixel
                    // x and drawX is the row's pixel y. They are passed to drawImageRegion in swapped
                    // order, so the screen position still comes out right.
                    int drawY = tileHeight * (center / mapSize[1]);
                    int drawX = (center % mapSize[1]) * tileWidth;
                    for (int l = 1; l < layerCount; l++) {
                        int spriteIdx = tileIndex(tileLayers[l][center]);
                        int fs = flagState(tileLayers[l][center], l);
                        int depth = 0;
                        switch (fs) {
                            case 1:
                                depth = DEPTH_EFFECTS;
                                break;
                            case 2:
                                // Depth comes from the tile's pixel row plus DEPTH_ITEMS + 32.
                                depth = drawX + DEPTH_ITEMS + 32;
                                break;
                            default:
                                continue;
                        }
                        Painter.drawImageRegion(Painter.tileSetBase + l, spriteIdx, drawY, drawX, 0, 0, tileWidth, tileHeight, (byte) 0, (byte) tileTransform(tileLayers[l][center]), depth);
                    }
                }
            }
        }
    }

    /**
     * Forces 16-pixel tiles before sizing the buffer. A 240 by 320 screen gives (1 + 15) * 16 =
     * 256 by (1 + 20) * 16 = 336. The image is created only once.
     */
    void createBuffer() {
        bufferDirty = true;
        if (buffer == null) {
            tileWidth = 16;
            tileHeight = 16;
            bufferWidth = (1 + ((screenWidth + tileWidth) - 1) / tileWidth) * tileWidth;
            bufferHeight = (1 + ((screenHeight + tileHeight) - 1) / tileHeight) * tileHeight;
            buffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = buffer.getGraphics();
        }
    }

    void drawBufferPart(Graphics g, int srcX, int srcY, int w, int h, int dstX, int dstY) {
        g.setClip(dstX, dstY, w, h);
        // Anchor 20 is Graphics.TOP | LEFT. The whole buffer is drawn, shifted so that the clip
        // exposes only the source rectangle.
        g.drawImage(buffer, dstX - srcX, dstY - srcY, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // The buffer wraps around in both directions, so the view is copied in up to four pieces.
    void drawViewport(Graphics g, int viewX, int viewY) {
        // Inclusive tile rectangle of the view; the extra column and row cover a partly visible
        // tile.
        int tl = viewX / tileWidth;
        int tr = tl + (((screenWidth + tileWidth) - 1) / tileWidth);
        int tt = viewY / tileHeight;
        int tb = tt + (((screenHeight + tileHeight) - 1) / tileHeight);
        if (bufferDirty) {
            bufferDirty = false;
            drawRegion(bufferGraphics, tl, tt, tr, tb);
            cachedLeft = tl;
            cachedTop = tt;
            cachedRight = tr;
            cachedBottom = tb;
        }
        // After a horizontal move, only the columns that came into view are repainted. For
        // example, cachedLeft 3 and tl 4 repaint cachedRight + 1 through tr.
        if (cachedLeft != tl) {
            int hStart, hEnd;
            if (cachedLeft < tl) {
                hStart = cachedRight + 1;
                hEnd = tr;
            } else {
                hStart = tl;
                hEnd = cachedLeft - 1;
            }
            drawRegion(bufferGraphics, hStart, tt, hEnd, tb);
            cachedLeft = tl;
            cachedRight = tr;
        }
        if (cachedTop != tt) {
            int vStart, vEnd;
            if (cachedTop < tt) {
                vStart = cachedBottom + 1;
                vEnd = tb;
            } else {
                vStart = tt;
                vEnd = cachedTop - 1;
            }
            drawRegion(bufferGraphics, tl, vStart, tr, vEnd);
            cachedTop = tt;
            cachedBottom = tb;
        }
        // With bufferWidth 256, viewX 100 and a 240-pixel screen, sx = 100 and ex = 84. Since ex
        // is not past sx, the view is split: 156 pixels come from buffer x 100, and 84 pixels from
        // buffer x 0 are drawn at screen x 156.
        int sx = viewX % bufferWidth;
        int sy = viewY % bufferHeight;
        int ex = (viewX + screenWidth) % bufferWidth;
        int ey = (viewY + screenHeight) % bufferHeight;
        if (ex > sx) {
            if (ey > sy) {
                drawBufferPart(g, sx, sy, screenWidth, screenHeight, 0, 0);
            } else {
                drawBufferPart(g, sx, sy, screenWidth, screenHeight - ey, 0, 0);
                drawBufferPart(g, sx, 0, screenWidth, ey, 0, screenHeight - ey);
            }
        } else if (ey > sy) {
            drawBufferPart(g, sx, sy, screenWidth - ex, screenHeight, 0, 0);
            drawBufferPart(g, 0, sy, ex, screenHeight, screenWidth - ex, 0);
        } else {
            drawBufferPart(g, sx, sy, screenWidth - ex, screenHeight - ey, 0, 0);
            drawBufferPart(g, sx, 0, screenWidth - ex, ey, 0, screenHeight - ey);
            drawBufferPart(g, 0, sy, ex, screenHeight - ey, screenWidth - ex, 0);
            drawBufferPart(g, 0, 0, ex, ey, screenWidth - ex, screenHeight - ey);
        }
    }

    /**
     * Paints the inclusive tile rectangle into the buffer at wrapped positions, drawing all layers
     * from 0 upward. An empty ground tile is filled black, and an empty upper tile leaves what is
     * already there. The image id is (tileSetBase + layer) * 1000 + sprite.
     */
    void drawRegion(Graphics g, int tl, int tt, int tr, int tb) {
        int y = tt * tileHeight % bufferHeight;
        for (int r = tt; r <= tb; r++) {
            int x = tl * tileWidth % bufferWidth;
            for (int c = tl; c <= tr; c++) {
                for (int l = 0; l < layerCount; l++) {
                    byte tileVal = tileAt(c * tileWidth, r * tileHeight, l);
                    int spriteIdx = tileSpriteIndex(tileVal);
                    int layer = tileTransform(tileVal);
                    if (tileVal != -1) {
                        g.setClip(x, y, tileWidth, tileHeight);
                        Painter.drawImage(g, (Painter.tileSetBase + l) * 1000 + spriteIdx, x, y, 0, 0, tileWidth, tileHeight, (byte) 0, layer);
                        g.setClip(0, 0, bufferWidth, bufferHeight);
                    } else if (l == 0) {
                        g.setClip(x, y, tileWidth, tileHeight);
                        g.setColor(0);
                        g.fillRect(x, y, tileWidth, tileHeight);
                        g.setClip(0, 0, bufferWidth, bufferHeight);
                    }
                }
                x += tileWidth;
                if (x >= bufferWidth) {
                    x -= bufferWidth;
                }
            }
            y += tileHeight;
            if (y >= bufferHeight) {
                y -= bufferHeight;
            }
        }
    }
}
