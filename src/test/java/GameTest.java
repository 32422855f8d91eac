import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/**
 * Runs the MIDlet in MicroEmulator's headless host, in this JVM (system class loader), and plays it
 * through MainCanvas's own key entry points, in order: boot, upload and ranking, new game and the
 * opening tutorial, move, attack and kill, the village (trader, shop, forge, skill master and skill
 * shop, quests and the task log, save point, poison, buffs), pause menu, save and continue, the
 * forest (camera, drops, boss soul, death, freeze, chest, world map), the mall opened by the
 * hunter, flight, the ultimate, the mall's pay dialog and portable shop, a new game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * Covers each test's whole walk. converse alone may wait up to 90 s.
     */
    @Rule
    public Timeout perTest = Timeout.seconds(120);

    @BeforeClass
    public static void startEmulator() throws Exception {
        // The rank server stand-in on a free loopback port; the MIDlet finds it by its property.
        java.net.ServerSocket socket = new java.net.ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        RankServer.main(new String[] {"" + port});
        java.io.File jad = java.io.File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        java.io.FileWriter out = new java.io.FileWriter(jad);
        // The trailing "/" is needed because Uploader appends "upload", "rank" or "page" directly.
        out.write("Rank-Url: http://127.0.0.1:" + port + "/\n");
        out.close();
        // The system class loader makes the game's static fields the very ones this test reads and
        // writes. The 240 x 320 device matches the screen Painter clips to.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                "--propertiesjad", jad.getPath(), "GMIDlet"});
    }

    /** A test that failed half-way may have left a screen open: back to play first. */
    @Before
    public void backToPlay() throws InterruptedException {
        // At most six cancel presses, and only with a level loaded. States 2 and below, 7 and 14
        // are left alone.
        for (int i = 0; i < 6 && GameView.actors != null && MainCanvas.currentState > 2
                && MainCanvas.currentState != 7 && MainCanvas.currentState != 14; i++) {
            press(-7, 30);
            waitState(7, 1500);
        }
    }

    /** The first line of the open message box, or null. */
    static String boxText() {
        // textMode 1 is a message box. This is its first line as a String.
        return MainCanvas.textMode == 1 ? new String(MainCanvas.textLines[0][0]) : null;
    }

    /** Waits up to the given time for the game to reach a state of its own; true if it did. */
    static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    static boolean waitState(int state, long ms) throws InterruptedException {
        return waitFor(() -> MainCanvas.currentState == state, ms);
    }

    /** Waits for the game to draw this many more frames (the tick starts again at 0 with a level). */
    static void frames(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Counts changes of globalTick rather than its value, since the tick restarts at 0 with a
        // level. It fails after 30 s without enough frames.
        for (int seen = 0, tick = MainCanvas.globalTick; seen < count; Thread.sleep(5)) {
            assertTrue("frames drawn", System.currentTimeMillis() < end);
            if (MainCanvas.globalTick != tick) {
                tick = MainCanvas.globalTick;
                seen++;
            }
        }
    }

    /** Waits until play takes keys (the scene plays, no tutorial or script holds it), closing boxes. */
    static void waitPlay() throws InterruptedException {
        assertTrue("play takes keys", waitPlaying(() -> MainCanvas.currentState == 7 && Config.playerControl
                && MainCanvas.textMode == 0 && !TutorialScreen.running, 30000));
    }

    /** Waits for the pause menu to stand still: it ignores keys while it slides in. */
    static void waitPauseMenu() throws InterruptedException {
        assertTrue("pause menu", waitFor(() -> MainCanvas.currentState == 3 && GameScreen.animStep >= 15, 10000));
    }

    /** Closes the message boxes that popped up (an achievement, a level-up), as a player would. */
    static void closeBoxes() throws InterruptedException {
        // At most 50 boxes, 100 ms apart, each closed with fire (-5).
        for (int i = 0; i < 50 && MainCanvas.textMode == 1; i++) {
            MainCanvas.instance.keyPressed(-5);
            MainCanvas.instance.keyReleased(-5);
            Thread.sleep(100);
        }
    }

    /**
     * Holds a key for the given time and for as many frames as the game draws in it at full speed,
     * then releases it and lets a few frames pass.
     */
    static void press(int key, long ms) throws InterruptedException {
        // An open box would take the key instead of play.
        closeBoxes();
        long until = System.currentTimeMillis() + ms;
        MainCanvas.instance.keyPressed(key);
        // The key is held for as many frames as ms covers at full speed: 400 ms at a 50 ms
        // interval is 8 frames, however slowly the emulator draws. The sleep then covers any wall
        // time left.
        frames((int) (ms / GMIDlet.frameInterval));
        Thread.sleep(Math.max(0, until - System.currentTimeMillis()));
        MainCanvas.instance.keyReleased(key);
        frames(3);
    }

    /** Presses each key in turn, as in the menus. */
    static void keys(int... codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) {
            press(codes[i], 30);
        }
    }

    static Fighter hero() {
        return GameView.actors[GameView.currentActor];
    }

    /** Walks along one axis, holding the arrow key until the hero is there (or stuck). */
    static void walkAxis(boolean horizontal, int target) throws InterruptedException {
        // Up to 4 attempts; within 4 pixels counts as arrived.
        for (int tries = 0; tries < 4; tries++) {
            int pos = horizontal ? hero().posX : hero().posY;
            if (Math.abs(pos - target) <= 4) {
                return;
            }
            boolean up = pos < target;
            // -4 right and -3 left; -2 is down (y grows) and -1 is up.
            int key = horizontal ? (up ? -4 : -3) : (up ? -2 : -1);
            closeBoxes();
            MainCanvas.instance.keyPressed(key);
            long end = System.currentTimeMillis() + 15000;
            int last = pos;
            long moved = System.currentTimeMillis();
            int movedTick = MainCanvas.globalTick;
            while (System.currentTimeMillis() < end) {
                pos = horizontal ? hero().posX : hero().posY;
                // Released 3 pixels early to allow for the movement after release.
                if (up ? pos >= target - 3 : pos <= target + 3) {
                    break;
                }
                if (pos != last) {
                    last = pos;
                    moved = System.currentTimeMillis();
                    movedTick = MainCanvas.globalTick;
                } else if (System.currentTimeMillis() - moved > 600 && Math.abs(MainCanvas.globalTick - movedTick) > 10) {
                    break;
                }
                Thread.sleep(5);
            }
            MainCanvas.instance.keyReleased(key);
            Thread.sleep(200);
        }
    }

    static void walkTo(int x, int y) throws InterruptedException {
        walkAxis(true, x);
        walkAxis(false, y);
    }

    /** Walks with the arrow key into an exit area until the scene has changed and plays. */
    static void walkToScene(int key, int scene) throws InterruptedException {
        // Up to 30 pushes of 100 ms each into the exit area.
        for (int i = 0; i < 30 && GameView.scriptId != scene; i++) {
            press(key, 100);
        }
        assertEquals(scene, GameView.scriptId);
        assertTrue("scene playing", waitState(7, 30000));
        // actors is null while the new scene loads; the wait is up to 5 s.
        for (int i = 0; i < 250 && GameView.actors == null; i++) {
            Thread.sleep(20);
        }
    }

    /** In the village: by the free middle column, then along the free row at y, then to x. */
    static void villageWalk(int x, int y) throws InterruptedException {
        walkAxis(true, 116);
        walkAxis(false, y);
        walkAxis(true, x);
        walkAxis(false, y);
    }

    /** Drives a running tutorial to its end: pages its texts and closes the boxes it opens. */
    static void runTutorial() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (TutorialScreen.running && System.currentTimeMillis() < end) {
            // textMode 8 is the tutorial's text, and it is paged only while shown.
            if (MainCanvas.textMode == 1 || MainCanvas.textMode == 8 && TutorialScreen.textVisible) {
                press(-5, 30);
            } else {
                Thread.sleep(30);
            }
        }
        assertTrue("tutorial ended", !TutorialScreen.running);
        // the tutorial leaves through the pause menu, closing by itself or with the cancel key
        end = System.currentTimeMillis() + 30000;
        while (MainCanvas.currentState != 7 && System.currentTimeMillis() < end) {
            // The pause menu takes keys only once slid in (animStep 15) and while closing
            // (animReverse).
            if (MainCanvas.currentState == 3 && GameScreen.animStep >= 15 && GameScreen.animReverse) {
                press(-7, 30);
            }
            Thread.sleep(20);
        }
        assertEquals("back to play", 7, MainCanvas.currentState);
    }

    /**
     * Answers a runner's boxes until it is done: dialogue pages with fire, each choice box with the
     * next row given, tutorials to their end. Returns when play goes on.
     */
    static void converse(int... choices) throws InterruptedException {
        int next = 0;
        long end = System.currentTimeMillis() + 90000;
        int idle = 0;
        while (System.currentTimeMillis() < end) {
            if (TutorialScreen.running) {
                runTutorial();
            } else if (MainCanvas.textMode == 2 || MainCanvas.textMode == 1) {
                press(-5, 30);
            } else if (MainCanvas.textMode == 3) {
                // Each choice box takes the next entry of choices as rows down, so choices needs
                // one entry per choice box met.
                for (int i = 0; i < choices[next]; i++) {
                    press(-2, 30);
                }
                press(-5, 30);
                next++;
            } else if (MainCanvas.currentState != 7 || !Config.playerControl || MainCanvas.textMode != 0) {
                idle = 0;
                Thread.sleep(50);
                // A screen other than play opened, with no box or tutorial holding it: the caller
                // checks which.
                if (MainCanvas.currentState != 7 && MainCanvas.textMode == 0 && !TutorialScreen.running) {
                    return; // a screen opened
                }
            } else if (++idle > 6) {
                return;
            } else {
                Thread.sleep(50);
                frames(1);
            }
        }
    }

    /** Walks below a villager, faces it and presses fire, then answers as converse does. */
    static void talkTo(int actor, int... choices) throws InterruptedException {
        Fighter npc = GameView.actors[actor];
        // Stands 36 pixels below and 4 right of the villager, then faces up with -1.
        villageWalk(npc.posX + 4, npc.posY + 36);
        press(-1, 30);
        // Up to 10 fire presses until a box opens or a script takes control.
        for (int i = 0; i < 10 && MainCanvas.textMode == 0 && Config.playerControl; i++) {
            press(-5, 40);
        }
        converse(choices);
    }

    /** Opens the pause menu's row and waits for its screen. */
    static void openPauseRow(int row, int state) throws InterruptedException {
        press(-6, 50);
        waitPauseMenu();
        // At most 12 downs; rows are checked through selectedIndex.
        for (int k = 0; k < 12 && GameScreen.selectedIndex != row; k++) {
            press(-2, 50);
        }
        press(-5, 50);
        assertTrue("pause menu row " + row, waitState(state, 15000));
    }

    static void closePauseMenu() throws InterruptedException {
        press(-7, 50);
        waitPauseMenu();
        // The first cancel leaves the screen for the pause menu, and the second closes the menu.
        press(-7, 50);
        assertTrue("back to play", waitState(7, 15000));
    }

    /** Closes in on a moving monster and attacks (the attack box is round the hero) until it dies. */
    static void fight(Fighter monster, long ms) throws InterruptedException {
        approach(monster, ms, true);
    }

    /** Walks up to a moving monster; with attack, keeps attacking it until it dies. */
    static void approach(Fighter monster, long ms, boolean attack) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (monster.active && System.currentTimeMillis() < end) {
            // Centre to centre: posY is the bottom edge, so the centre is posY - height / 2.
            int dx = monster.posX + monster.width / 2 - hero().posX - hero().width / 2;
            int dy = monster.posY - monster.height / 2 - hero().posY + hero().height / 2;
            // Within 20 pixels plus half the monster's width on both axes counts as in reach.
            int reach = 20 + monster.width / 2;
            if (Math.abs(dx) > reach || Math.abs(dy) > reach) {
                // Steps along the longer axis first.
                if (Math.abs(dx) > Math.abs(dy)) {
                    press(dx > 0 ? -4 : -3, 80);
                } else {
                    press(dy > 0 ? -2 : -1, 80);
                }
            } else if (attack) {
                press(-5, 60);
            } else {
                return;
            }
        }
    }

    /** Waits as waitFor does, closing the boxes that pop up: the world stands still while one is open. */
    static boolean waitPlaying(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            closeBoxes();
            Thread.sleep(20);
        }
        return true;
    }

    /** Waits (up to 15 s) for the gold to differ from the amount given: a drop picked up. */
    static void waitGold(int gold) throws InterruptedException {
        waitPlaying(() -> GameView.gold != gold, 15000);
    }

    /** The bag position of the first slot holding this item key, or -1. */
    static int bagIndex(int key) {
        for (int i = 0; i < GameView.slots.size(); i++) {
            // Element 1 of a slot is the item key.
            if (((short[]) GameView.slots.elementAt(i))[1] == key) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the bag screen (4 columns) and moves to the item's cell. */
    static void bagSelect(int key) throws InterruptedException {
        openPauseRow(1, 32);
        int index = bagIndex(key);
        assertTrue("in the bag", index >= 0);
        // Row index / 4, then column index % 4: index 6 is one down and two right.
        for (int i = 0; i < index / 4; i++) {
            press(-2, 30);
        }
        for (int i = 0; i < index % 4; i++) {
            press(-4, 30);
        }
    }

    /** Uses an item from the bag screen: fire, then the confirm box's yes. */
    static void use(int key) throws InterruptedException {
        bagSelect(key);
        // Fire opens the confirm box, and the second fire picks yes.
        keys(-5, -5);
        closeBoxes();
        closePauseMenu();
    }

    /** Equips an item from the bag screen, from play and back. */
    static void equip(int key) throws InterruptedException {
        bagSelect(key);
        press(-5, 30);
        closeBoxes();
        closePauseMenu();
    }

    @Test
    public void a_bootsThroughLoadingToTitle() throws Exception {
        assertTrue("title reached", waitState(2, 30000));
        assertTrue(MainCanvas.menuTitles.length >= 8);
    }

    /** Waits for an answer from the rank server that starts with the given text. */
    static boolean waitUpload(String start, long ms) throws InterruptedException {
        return waitFor(() -> MainCanvas.uploadState == 1 && MainCanvas.uploadResponse.startsWith(start), ms);
    }

    @Test
    public void ab_uploadedPointsShowInWeeklyRanking() throws Exception {
        waitState(2, 30000);
        // title row 3: upload the achievement points
        for (int i = 0; i < 3; i++) {
            // Three downs from row 0 reach title row 3.
            press(-2, 50);
        }
        press(-5, 50);
        assertTrue(waitState(MainCanvas.STATE_UPLOAD, 15000));
        press(-6, 50);
        assertTrue("upload answered", waitUpload("", 10000));
        assertTrue(GameScreen.uploadQueued);
        press(-7, 50);
        assertTrue(waitState(2, 15000));
        // title row 2: the weekly ranking, fetched when it opens
        press(-1, 50);
        press(-5, 50);
        assertTrue(waitState(MainCanvas.STATE_RANKING, 15000));
        assertTrue("ranking lists the points", waitUpload(Achievement.totalPoints + "|", 10000));
        press(-7, 50);
        assertTrue(waitState(2, 15000));
        // Back up to title row 0, where later tests press fire for a new game.
        press(-1, 50);
        press(-1, 50);
    }

    @Test
    public void b_newGameReachesFirstLevel() throws Exception {
        waitState(2, 30000);
        // A key released while loadActors has made the actor array but not yet filled it is let be.
        Fighter[] before = GameView.actors;
        // An empty array as loadActors leaves it half-way. The release must not throw, and the
        // real array is restored before play.
        GameView.actors = new Fighter[2];
        MainCanvas.instance.keyReleased(-5);
        GameView.actors = before;
        press(-5, 50);
        assertTrue("level playing", waitState(7, 30000));
        // The opening global script gives the start gold and a sword, then starts tutorial 0.
        assertTrue("tutorial 0 started", waitPlaying(() -> TutorialScreen.running, 30000));
        assertEquals(8000, GameView.gold);
        assertTrue("sword in the bag", bagIndex(1025) >= 0);
        assertEquals(1, GameView.actors[0].side);
        assertEquals(3, GameView.actors[1].side);
        assertTrue(GameView.actors[1].hp > 0);
    }

    @Test
    public void ba_openingTutorialEquipsTheSwordThenEntersTheVillage() throws Exception {
        Fighter[] opening = GameView.actors;
        runTutorial();
        assertEquals(1025, hero().equips[0][1]);
        // The opening then enters scene 0 through a map change, once (flag 0).
        assertTrue("map changed", waitFor(() -> Config.flags[0] != 0, 30000));
        assertTrue("scene entered again", waitFor(() -> GameView.actors != opening && GameView.actors != null
                && MainCanvas.currentState == 7, 30000));
        assertEquals(0, GameView.scriptId);
        assertEquals(1025, hero().equips[0][1]);
        // the global runner made the hero mortal
        assertEquals(-1, Fighter.undyingSlot);
    }

    @Test
    public void c_arrowsMoveHero() throws Exception {
        waitPlay();
        int x = hero().posX;
        press(-4, 400);
        assertTrue("moved right", hero().posX > x);
        // Releasing the key stops the walk.
        x = hero().posX;
        frames(8);
        assertEquals("stopped", x, hero().posX);
        x = hero().posX;
        press(-3, 400);
        assertTrue("moved left", hero().posX < x);
    }

    @Test
    public void d_fireKeyHitLowersMonsterHp() throws Exception {
        Fighter monster = GameView.actors[1];
        // Walk up to just below the monster, then attack upwards.
        walkAxis(true, monster.posX + 4);
        // Up to 40 steps until within 20 pixels below the monster.
        for (int i = 0; i < 40 && hero().posY > monster.posY + 20; i++) {
            press(-1, 60);
        }
        int hp = monster.hp;
        for (int i = 0; i < 20 && monster.hp == hp; i++) {
            press(-5, 60);
        }
        assertTrue("monster hp lowered", monster.hp < hp);
    }

    @Test
    public void da_killCountsTowardsKillAchievements() throws Exception {
        Fighter monster = GameView.actors[1];
        int chests = Achievement.openedChests;
        fight(monster, 60000);
        assertTrue("monster died", !monster.active);
        // The "kill N enemies" entries (group 2, items 9-13) read enemyKills.
        assertEquals(1, Achievement.enemyKills);
        assertEquals(chests, Achievement.openedChests);
        // The EXP of the kill raised the level; what is left stays below the next level's need
        // (the status screen's EXP bar is drawn from it).
        assertTrue(hero().level > 1);
        assertTrue(hero().exp < hero().expNeeded);
    }

    @Test
    public void db_traderChoiceBranchesAndLeavesTheCursorAtTheTop() throws Exception {
        // 卖出 (row 1) opens the sell list
        talkTo(3, 1);
        assertTrue("sell list", waitState(52, 15000));
        // the choice box's cursor is back on the first row for the next yes/no box
        assertEquals(0, GameScreen.confirmChoice);
        press(-7, 50);
        assertTrue(waitState(7, 15000));
        // 离开 (row 2): a farewell, no list
        talkTo(3, 2);
        assertEquals(7, MainCanvas.currentState);
        // temp holds the row chosen last.
        assertEquals(2, Config.temp);
    }

    @Test
    public void dc_shopBuysPotionsMaterialAndEquipment() throws Exception {
        int gold = GameView.gold;
        talkTo(3, 0);
        assertTrue("buy list", waitState(53, 15000));
        // tab 0: 小红药 x3, 小蓝药, 怒气丹
        keys(-5, -5, -1, -1, -5);
        assertEquals(3, GameView.countOf(0, 0));
        keys(-4, -4, -5, -5, -4, -4, -5, -5);
        assertEquals(1, GameView.countOf(0, 2));
        assertEquals(1, GameView.countOf(0, 6));
        // the HP and MP quick slots take the potions
        assertEquals(0, GameView.quickSlots[0][0]);
        assertEquals(2, GameView.quickSlots[1][0]);
        // tab 1: 20 铁矿石 (the forge's material)
        keys(-7, -4, -5, -5);
        for (int i = 1; i < 20; i++) {
            press(-1, 30);
        }
        press(-5, 30);
        assertEquals(20, GameView.countOf(0, 5));
        // tab 2: 钢铁刀, 毒牙匕首, 寒冰护符, 寻宝头巾
        keys(-7, -4, -5);
        for (int i = 0; i < 4; i++) {
            keys(-5, -5, -4);
        }
        assertEquals(1, GameView.countOf(1, 1));
        assertEquals(1, GameView.countOf(1, 5));
        assertEquals(1, GameView.countOf(1, 6));
        assertEquals(1, GameView.countOf(1, 7));
        // 30 + 10 + 50 + 400 + 100 + 900 = 1490 spent in all.
        assertEquals(gold - 3 * 10 - 10 - 50 - 20 * 20 - 100 - 3 * 300, GameView.gold);
        keys(-7, -7);
        assertTrue("back to play", waitState(7, 15000));
    }

    @Test
    public void dd_shopSellsPotionsForAQuarter() throws Exception {
        int gold = GameView.gold;
        talkTo(3, 1);
        assertTrue("sell list", waitState(52, 15000));
        keys(-5, -5, -1, -1, -5);
        assertEquals(0, GameView.countOf(0, 0));
        // A quarter of 10 is 2 with integer division, so three give 6.
        assertEquals(gold + 3 * (10 * 25 / 100), GameView.gold);
        // the HP quick slot is empty again
        assertEquals(0, GameView.quickSlots[0][1]);
        keys(-7, -7);
        assertTrue("back to play", waitState(7, 15000));
    }

    @Test
    public void de_forgeTakesTheSwordUpToPlusThree() throws Exception {
        talkTo(4);
        assertTrue("forge", waitState(100, 15000));
        // the bag's first piece of equipment is the bought 钢铁刀 (the opening's one is worn)
        for (int i = 0; i < 30 && GameView.countOf(1, 4) == 0; i++) {
            keys(-5, -5);
            closeBoxes();
        }
        assertEquals(1, GameView.countOf(1, 4));
        assertEquals(0, GameView.countOf(1, 1));
        // At most 14 left: 1 + 2 + 3 = 6 ore for three forgings.
        assertTrue("ore used", GameView.countOf(0, 5) <= 20 - 1 - 2 - 3);
        press(-7, 30);
        assertTrue("back to play", waitState(7, 15000));
    }

    @Test
    public void df_skillMasterGivesASkillAndTeachesSoulsAndBinding() throws Exception {
        talkTo(5);
        assertEquals(1, Config.flags[60]);
        assertEquals(1, hero().skillTable[3][2]);
        // tutorial 2 bound it to the 7 key
        assertEquals(3, hero().slots[0]);
        assertEquals(7, MainCanvas.currentState);
    }

    @Test
    public void dg_skillShopSkillIsLearnedBoundAndCast() throws Exception {
        int gold = GameView.gold;
        talkTo(5);
        assertTrue("skill shop", waitState(40, 15000));
        keys(-5, -5, -5); // tab row -> grid (skill 0), 是否购买, yes
        assertEquals(1, hero().skillTable[0][2]);
        assertEquals(gold - 2000, GameView.gold);
        keys(-7, -7);
        assertTrue(waitState(7, 15000));
        // souls screen: bind skill 0 to the 9 key
        openPauseRow(2, 39);
        keys(-5, -2, -5);
        assertEquals(0, hero().slots[1]);
        closePauseMenu();
        // cast it up at the second monster
        Fighter monster = GameView.actors[2];
        villageWalk(monster.posX + 4, monster.posY + 60);
        press(-1, 30);
        int hp = monster.hp;
        // 57 is the 9 key's code, the skill bound to slot 1.
        press(57, 50);
        assertTrue("the skill hurt the monster", waitFor(() -> monster.hp < hp, 10000));
    }

    @Test
    public void dh_chiefKillTaskIsGivenProgressedAndPaid() throws Exception {
        talkTo(6, 0);
        assertEquals(1, EventList.taskStates[0]);
        Fighter monster = GameView.actors[2];
        villageWalk(monster.posX + 4, monster.posY + 30);
        fight(monster, 60000);
        assertEquals(2, EventList.taskStates[0]);
        waitGold(GameView.gold); // its drop is picked up
        int gold = GameView.gold;
        int level = hero().level;
        talkTo(6);
        assertEquals(3, EventList.taskStates[0]);
        assertTrue("gold paid", GameView.gold >= gold + 100);
        assertTrue("EXP paid", hero().level > level);
        // tutorial 3 claimed the first point reward
        assertTrue(Achievement.entries[4][0].completed);
    }

    @Test
    public void di_taskLogOpensWithTheMainTaskPaidAndASideTaskActive() throws Exception {
        talkTo(7, 0);
        assertEquals(1, EventList.taskStates[1]);
        openPauseRow(3, 30);
        closePauseMenu();
    }

    @Test
    public void dj_savePointOpensTheSaveList() throws Exception {
        talkTo(8);
        assertTrue("save list", waitState(12, 15000));
        assertTrue("takes keys", waitFor(() -> !GameScreen.animReverse, 10000));
        press(-7, 50);
        assertTrue(waitState(7, 15000));
    }

    @Test
    public void dk_poisonDaggerPoisonsAMonster() throws Exception {
        // with the bag full the worn 钢铁刀 has no room to go back: the swap stops at the bag's notice
        int worn = hero().equips[0][1];
        int bag = GameView.slots.size();
        // Fills the bag with dummy stacks so the swap finds no room. setSize below drops them
        // again.
        while (GameView.slots.size() < GameView.MAX_SLOTS) {
            GameView.slots.addElement(GameView.newSlot(0, 5, 1));
        }
        bagSelect(1029);
        press(-5, 30);
        assertEquals("空间不足！", boxText());
        closeBoxes();
        closePauseMenu();
        GameView.slots.setSize(bag);
        assertEquals(worn, hero().equips[0][1]);
        assertTrue("the dagger stays in the bag", bagIndex(1029) >= 0);
        equip(1029);
        assertEquals(100, hero().poisonChance);
        Fighter monster = GameView.actors[1];
        // Up to 40 s for the killed monster to come back.
        for (int i = 0; i < 400 && !monster.active; i++) {
            Thread.sleep(100);
        }
        villageWalk(monster.posX + 4, monster.posY + 30);
        int hp = monster.hp;
        for (int i = 0; i < 20 && monster.hp == hp; i++) {
            press(-5, 60);
        }
        assertTrue("poisoned", monster.statusEffects[3][0] > 0);
        int poisoned = monster.hp;
        assertTrue("poison hurts over time", waitFor(() -> monster.hp < poisoned || !monster.active, 10000));
        equip(1028); // the forged 钢铁刀+3 back in hand
    }

    @Test
    public void dl_attackBuffRaisesAttackUntilSwitchedOff() throws Exception {
        GameView.gold += 8000; // as rewards and drops add up
        talkTo(5);
        assertTrue("skill shop", waitState(40, 15000));
        keys(-5, -2, -4, -4);
        assertEquals(6, GameScreen.selected);
        keys(-5, -5);
        assertEquals(1, hero().skillTable[6][2]);
        keys(-7, -7);
        assertTrue(waitState(7, 15000));
        // bind it to the 0 key
        openPauseRow(2, 39);
        for (int i = 0; i < 6; i++) {
            press(-2, 30);
        }
        keys(-5, -2, -2, -5);
        assertEquals(6, hero().slots[2]);
        closePauseMenu();
        int attack = hero().getAttack();
        press(48, 50);
        assertTrue("buff on", waitFor(() -> hero().statusEffects[0][0] != 0, 10000));
        assertTrue("attack raised", hero().getAttack() > attack);
        assertTrue("cast over", waitFor(() -> hero().skillId == -1, 10000));
        press(48, 50);
        assertTrue("switched off", waitFor(() -> hero().statusEffects[0][0] == 0, 10000));
        assertEquals(attack, hero().getAttack());
    }

    @Test
    public void e_pauseMenuEntriesOpenAndComeBack() throws Exception {
        // The screen each pause menu row 0..6 opens.
        int[] screens = {31, 32, 39, 30, 35, 38, 29};
        press(-6, 50);
        for (int i = 0; i < screens.length; i++) {
            waitPauseMenu();
            for (int k = 0; k < 12 && GameScreen.selectedIndex != i; k++) {
                press(-2, 50);
            }
            press(-5, 50);
            assertTrue("entry " + i + " opens " + screens[i], waitState(screens[i], 15000));
            press(-7, 50);
            assertTrue("entry " + i + " comes back", waitState(3, 15000));
        }
        waitPauseMenu();
        press(-7, 50);
        assertTrue("back to play", waitState(7, 15000));
    }

    @Test
    public void f_saveThenContinueRestoresHero() throws Exception {
        int level = hero().level;
        // A saved game resumes at the scene's entry point, which the map change set.
        int x = SaveStore.savedMapX, y = SaveStore.savedMapY, facing = SaveStore.savedMapFacing;
        villageWalk(116, 280);
        assertTrue("moved away from the entry", hero().posX != x || hero().posY != y);
        // pause menu -> system (29) -> save (12) -> slot 0
        press(-6, 50);
        waitPauseMenu();
        for (int k = 0; k < 12 && GameScreen.selectedIndex != 6; k++) {
            press(-2, 50);
        }
        press(-5, 50);
        assertTrue(waitState(29, 15000));
        press(-5, 50);
        assertTrue("save screen", waitState(12, 15000));
        press(-5, 50);
        // A nonzero date means slot 0 was written; animReverse false means the list takes keys
        // again.
        assertTrue("slot 0 written", waitFor(() -> SaveStore.slotDates[0][1] != 0 && !GameScreen.animReverse, 15000));
        // back in the system menu: exit confirm (101) -> title
        press(-7, 50);
        assertTrue(waitState(29, 15000));
        for (int k = 0; k < 12 && GameScreen.cursorPos != 5; k++) {
            press(-2, 50);
        }
        press(-5, 50);
        assertTrue(waitState(101, 15000));
        press(-5, 50);
        assertTrue("title", waitState(2, 30000));
        // continue -> load list (27) -> slot 0
        press(-2, 50);
        press(-5, 50);
        assertTrue(waitState(27, 15000));
        press(-5, 50);
        assertTrue("level loaded", waitState(7, 30000));
        assertEquals(level, hero().level);
        assertEquals(x, hero().posX);
        assertEquals(y, hero().posY);
        assertEquals(facing, hero().facing);
        // the tasks came back with the slot
        assertEquals(3, EventList.taskStates[0]);
        assertEquals(1, EventList.taskStates[1]);
    }

    @Test
    public void fa_eastExitLeadsToTheForestWhereTheCameraFollows() throws Exception {
        villageWalk(116, 296);
        walkToScene(-4, 1);
        // the first visit unlocks the rage gauge
        converse();
        assertEquals(1, Config.flags[5]);
        assertEquals(-1, Fighter.undyingSlot);
        int viewY = MapView.viewY;
        walkAxis(false, 420);
        assertTrue("the view scrolled up", MapView.viewY < viewY);
        // the west wall stops the hero, the view stays at the map's edge
        walkAxis(true, 0);
        assertTrue(hero().posX >= 16);
        assertEquals(0, MapView.viewX);
        walkAxis(true, 300);
        assertTrue("the view scrolled right", MapView.viewX > 0);
    }

    @Test
    public void fb_monsterDropGoldIsPickedUp() throws Exception {
        Fighter monster = GameView.actors[1];
        int gold = GameView.gold;
        fight(monster, 60000);
        assertTrue("monster died", !monster.active);
        waitGold(gold);
        Thread.sleep(1000);
        // The extra second catches a late second pickup: the gold must rise by exactly 10.
        assertEquals(gold + 10, GameView.gold);
    }

    @Test
    public void fba_bossDropsItsSkillSoulAndTheHuntersKey() throws Exception {
        equip(1031);
        assertEquals("the cap's drop bonus makes the soul certain", 100, hero().dropBonus);
        // into the boss's lair: its HP bar shows
        walkTo(240, 250);
        converse();
        assertEquals(3, GameScreen.bossIndex);
        Fighter boss = GameView.actors[3];
        // met before the AI-4 monster's fights: they roam, and the boss chases a hero in its sight
        assertTrue("the boss waits in its lair", boss.active);
        assertEquals(0, hero().skillTable[4][2]);
        fight(boss, 60000);
        assertTrue("boss died", !boss.active);
        // The soul waits while a box holds the world (the key's, first), flies to the hero once
        // they are closed, and names the skill in a box of its own, which stays until it is closed.
        String learned = "获得" + GameScreen.soulNames[0][hero().skillTable[4][0]];
        long end = System.currentTimeMillis() + 15000;
        for (String box = boxText(); !learned.equals(box); box = boxText()) {
            assertTrue("the soul flew to the hero", System.currentTimeMillis() < end);
            if (box != null) {
                // While any other box is open, the soul's skill 4 stays pending.
                assertEquals("the soul waits behind " + box, 4, Fighter.pendingSkill);
                MainCanvas.instance.keyPressed(-5);
                MainCanvas.instance.keyReleased(-5);
            }
            Thread.sleep(20);
        }
        assertEquals(1, hero().skillTable[4][2]);
        closeBoxes();
        assertEquals(2, EventList.taskStates[1]);
        assertEquals(1, GameView.countOf(3, 0));
    }

    @Test
    public void fc_heroDiesAndRevivesAutomatically() throws Exception {
        assertEquals(0, Config.flags[44]);
        Fighter monster = GameView.actors[2];
        hero().hp = 1; // as a long fight would leave him
        // keep by the monster, which strikes now and then, until one of its hits ends him
        long end = System.currentTimeMillis() + 100000;
        for (String box = boxText(); !"自动复活！".equals(box); box = boxText()) {
            assertTrue("the monster's hit ended in the revive box", System.currentTimeMillis() < end);
            if (box != null) {
                MainCanvas.instance.keyPressed(-5); // another box
                MainCanvas.instance.keyReleased(-5);
            }
            // A 1 ms limit allows at most one step or none, so the revive box is not closed by
            // walking on.
            approach(monster, 1, false); // one step at most, so the box stays to be read
            Thread.sleep(20);
        }
        assertEquals(hero().maxHp, hero().hp);
        closeBoxes();
    }

    @Test
    public void fd_freezeCharmFreezesAMonster() throws Exception {
        equip(1030);
        assertEquals(100, hero().freezeChance);
        Fighter monster = GameView.actors[2];
        int gold = GameView.gold;
        int ore = GameView.countOf(0, 5);
        // one hit at a time until one lands
        int hp = monster.hp;
        for (int i = 0; i < 40 && monster.hp == hp; i++) {
            approach(monster, 20000, false);
            press(-5, 60);
        }
        assertTrue("alive and frozen", monster.active && monster.statusEffects[4][0] > 0);
        int x = monster.posX, y = monster.posY;
        frames(8);
        assertEquals("it stops acting", x, monster.posX);
        assertEquals(y, monster.posY);
        // its drop: gold and 铁矿石
        fight(monster, 60000);
        assertTrue("its gold and 铁矿石", waitPlaying(() -> GameView.gold >= gold + 20
                && GameView.countOf(0, 5) == ore + 1, 15000));
    }

    @Test
    public void fe_chestOpensAndGivesGold() throws Exception {
        walkTo(376, 500);
        walkAxis(false, 556);
        int gold = GameView.gold;
        int chests = Achievement.boxesBroken;
        for (int i = 0; i < 10 && GameView.gold == gold; i++) {
            press(-5, 60);
            waitGold(gold);
        }
        assertEquals(gold + 5, GameView.gold);
        assertEquals(chests + 1, Achievement.boxesBroken);
    }

    @Test
    public void fg_worldMapCursorMovesAlongTheExits() throws Exception {
        openPauseRow(4, 35);
        // the forest is cell 2 at row 12, column 9; cell 7 is above it
        assertEquals(12 * 14 + 9, GameScreen.cursorCell);
        press(-1, 30);
        assertEquals(11 * 14 + 9, GameScreen.cursorCell);
        press(-2, 30);
        assertEquals(12 * 14 + 9, GameScreen.cursorCell);
        closePauseMenu();
    }

    @Test
    public void fh_hunterPaysForTheKeyAndOpensTheMall() throws Exception {
        // back west to the village
        walkTo(48, 600);
        walkToScene(-3, 0);
        waitPlay();
        int gold = GameView.gold;
        talkTo(7);
        assertEquals(3, EventList.taskStates[1]);
        assertEquals(0, GameView.countOf(3, 0));
        assertEquals(gold + 200, GameView.gold);
        assertEquals(1, Config.flags[44]);
        // the right soft key opens the mall
        press(-7, 50);
        assertTrue("mall", waitState(59, 15000));
        press(-7, 50);
        assertTrue("back to play", waitState(7, 15000));
    }

    @Test
    public void fi_keyThreeFliesAndLands() throws Exception {
        press(51, 50);
        assertEquals(-6, hero().actionState);
        int y = hero().posY;
        press(-1, 300);
        assertTrue("flew", hero().posY < y);
        walkTo(116, 200);
        press(51, 50);
        assertTrue("landed", waitPlaying(() -> hero().actionState == -1, 10000));
    }

    @Test
    public void fj_rageUltimateHitsTheVillageMonster() throws Exception {
        use(6); // 怒气丹 fills the rage gauge
        assertEquals(hero().maxGauge, hero().gauge);
        Fighter monster = GameView.actors[1];
        assertTrue(monster.active);
        int hp = monster.hp;
        press(49, 50);
        assertTrue("the ultimate hurt the monster", waitFor(() -> monster.hp < hp, 10000));
        assertEquals(0, hero().gauge);
        // another kill of the chief's monster leaves his paid task paid
        fight(monster, 60000);
        assertTrue("monster died", !monster.active);
        assertEquals(3, EventList.taskStates[0]);
    }

    @Test
    public void g_mallPurchaseStaysUnpaidWhenTheSmsFails() throws Exception {
        int left = SmsPaymentScreen.sentCount[1];
        press(-7, 50);
        assertTrue("mall", waitState(59, 15000));
        for (int k = 0; k < 12 && GameScreen.menuSelection != 1; k++) {
            press(-2, 50);
        }
        press(-5, 50); // 双倍经验
        assertTrue("pay dialog", waitState(99, 15000));
        // The confirm key sends only once the fee notice has been read to its end.
        for (int i = 0; i < 40 && !GameScreen.flagHover; i++) {
            press(-2, 50);
        }
        press(-6, 50);
        // sendState leaves 1 once SendTimerTask has run; here the send is expected to fail.
        waitFor(() -> SmsPaymentScreen.sendState != 1, 15000);
        assertEquals("send failed", 3, SmsPaymentScreen.sendState);
        press(-5, 50);
        assertTrue("back to the mall", waitState(59, 15000));
        assertEquals(left, SmsPaymentScreen.sentCount[1]);
        assertTrue("still unpaid", SmsPaymentScreen.canSend(1));
        press(-7, 50);
        assertTrue("back to play", waitState(7, 15000));
    }

    @Test
    public void h_portableShopBuysOneAndLeaves() throws Exception {
        // Enough for one potion and no more.
        GameView.gold = 1000; // as a script's gold gain would
        press(-7, 50);
        assertTrue("mall", waitState(59, 15000));
        for (int k = 0; k < 12 && GameScreen.menuSelection != 0; k++) {
            press(-1, 50);
        }
        press(-5, 50); // 随身商店
        assertTrue("buy list", waitState(53, 15000));
        int bag = GameView.slots.size();
        press(-5, 50); // tab row -> grid
        press(-4, 50); // 大红药, a new stack
        press(-5, 50); // grid -> quantity 1
        press(-5, 50); // buy
        assertTrue("gold taken", GameView.gold < 1000);
        assertEquals(bag + 1, GameView.slots.size());
        press(-7, 50); // grid -> tab row
        press(-7, 50); // leave
        assertTrue("back to play", waitState(7, 15000));
    }

    @Test
    public void i_newGameStartsWithEmptyQuickSlots() throws Exception {
        assertTrue("potions held", GameView.quickSlots[1][1] > 0);
        // pause menu -> system (29) -> exit confirm (101) -> title
        openPauseRow(6, 29);
        for (int k = 0; k < 12 && GameScreen.cursorPos != 5; k++) {
            press(-2, 50);
        }
        press(-5, 50);
        assertTrue(waitState(101, 15000));
        press(-5, 50);
        assertTrue("title", waitState(2, 30000));
        for (int k = 0; k < 12 && MainCanvas.titleIndex != 0; k++) {
            press(-1, 50);
        }
        press(-5, 50);
        assertTrue("level playing", waitState(7, 30000));
        assertEquals(0, GameView.quickSlots[0][1]);
        assertEquals(0, GameView.quickSlots[1][1]);
        // no potion comes out of the empty bag while HP is low, once the opening has changed the map
        assertTrue("map changed", waitPlaying(() -> Config.flags[0] != 0 && !ScriptRunner.pendingFlag, 30000));
        waitPlay();
        // A quarter HP over 24 frames: an unchanged value shows no potion was used.
        hero().hp = hero().maxHp / 4;
        frames(24);
        assertEquals(hero().maxHp / 4, hero().hp);
    }
}
