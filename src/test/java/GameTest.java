import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs the MIDlet in MicroEmulator's headless host, in this JVM (system class loader), and plays it
 * through MainCanvas's own key entry points, in order: boot, upload and ranking, new game, move,
 * attack and kill, pause menu, save and continue, the mall's pay dialog.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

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
        out.write("Rank-Url: http://127.0.0.1:" + port + "/\n");
        out.close();
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                "--propertiesjad", jad.getPath(), "GMIDlet"});
    }

    static boolean waitState(int state, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (MainCanvas.currentState != state) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * Holds a key for the given time, then releases it and lets a few frames pass. A message box
     * that popped up meanwhile (an achievement, a level-up) is closed first, as a player would.
     */
    static void press(int key, long ms) throws InterruptedException {
        while (MainCanvas.textMode == 1) {
            MainCanvas.instance.keyPressed(-5);
            MainCanvas.instance.keyReleased(-5);
            Thread.sleep(100);
        }
        MainCanvas.instance.keyPressed(key);
        Thread.sleep(ms);
        MainCanvas.instance.keyReleased(key);
        Thread.sleep(200);
    }

    static Fighter hero() {
        return GameView.actors[GameView.currentActor];
    }

    @Test
    public void a_bootsThroughLoadingToTitle() throws Exception {
        assertTrue("title reached", waitState(2, 30000));
        assertTrue(MainCanvas.menuTitles.length >= 8);
    }

    /** Waits for an answer from the rank server that starts with the given text. */
    static boolean waitUpload(String start, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (MainCanvas.uploadState != 1 || !MainCanvas.uploadResponse.startsWith(start)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    @Test
    public void ab_uploadedPointsShowInWeeklyRanking() throws Exception {
        waitState(2, 30000);
        // title row 3: upload the achievement points
        for (int i = 0; i < 3; i++) {
            press(-2, 50);
        }
        press(-5, 50);
        assertTrue(waitState(MainCanvas.STATE_UPLOAD, 5000));
        press(-6, 50);
        assertTrue("upload answered", waitUpload("", 10000));
        assertTrue(GameScreen.dirty);
        press(-7, 50);
        assertTrue(waitState(2, 5000));
        // title row 2: the weekly ranking, fetched when it opens
        press(-1, 50);
        press(-5, 50);
        assertTrue(waitState(MainCanvas.STATE_RANKING, 5000));
        assertTrue("ranking lists the points", waitUpload(Achievement.totalPoints + "|", 10000));
        press(-7, 50);
        assertTrue(waitState(2, 5000));
        press(-1, 50);
        press(-1, 50);
    }

    @Test
    public void b_newGameReachesFirstLevel() throws Exception {
        waitState(2, 30000);
        press(-5, 50);
        assertTrue("level playing", waitState(7, 30000));
        // The opening global script enters scene 0 through a map change, once (flag 0).
        for (int i = 0; i < 250 && Config.flags[0] == 0; i++) {
            Thread.sleep(20);
        }
        assertTrue("scene entered again", waitState(7, 30000));
        Thread.sleep(300);
        assertEquals(2, GameView.actors.length);
        assertEquals(1, GameView.actors[0].side);
        assertEquals(3, GameView.actors[1].side);
        assertTrue(GameView.actors[1].hp > 0);
    }

    @Test
    public void c_arrowsMoveHero() throws Exception {
        int x = hero().posX;
        press(-4, 400);
        assertTrue("moved right", hero().posX > x);
        // Releasing the key stops the walk.
        x = hero().posX;
        Thread.sleep(500);
        assertEquals("stopped", x, hero().posX);
        x = hero().posX;
        press(-3, 400);
        assertTrue("moved left", hero().posX < x);
    }

    @Test
    public void d_fireKeyHitLowersMonsterHp() throws Exception {
        Fighter monster = GameView.actors[1];
        // Walk up to just below the monster, then attack upwards.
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
        Config.flags[2] = 1; // achievements on, as a script turns them on
        int chests = Achievement.killCount;
        for (int i = 0; i < 80 && monster.active; i++) {
            press(-5, 60);
        }
        assertTrue("monster died", !monster.active);
        // The "kill N enemies" entries (group 2, items 9-13) read chestsOpened.
        assertEquals(1, Achievement.chestsOpened);
        assertEquals(chests, Achievement.killCount);
        // The EXP of the kill raised the level; what is left stays below the next level's need
        // (the status screen's EXP bar is drawn from it).
        assertTrue(hero().level > 1);
        assertTrue(hero().exp < hero().expNeeded);
    }

    @Test
    public void e_pauseMenuEntriesOpenAndComeBack() throws Exception {
        int[] screens = {31, 32, 39, 30, 35, 38, 29};
        press(-6, 50);
        assertTrue("pause menu", waitState(3, 5000));
        for (int i = 0; i < screens.length; i++) {
            Thread.sleep(1500);
            while (GameScreen.selectedIndex != i) {
                press(-2, 50);
            }
            press(-5, 50);
            assertTrue("entry " + i + " opens " + screens[i], waitState(screens[i], 5000));
            press(-7, 50);
            assertTrue("entry " + i + " comes back", waitState(3, 5000));
        }
        Thread.sleep(1500);
        press(-7, 50);
        assertTrue("back to play", waitState(7, 5000));
    }

    @Test
    public void f_saveThenContinueRestoresHero() throws Exception {
        int level = hero().level;
        // A saved game resumes at the scene's entry point, which the map change set.
        int x = SaveStore.savedMapX, y = SaveStore.savedMapY, facing = SaveStore.savedMapId;
        press(-1, 300);
        assertTrue("moved away from the entry", hero().posX != x || hero().posY != y);
        // pause menu -> system (29) -> save (12) -> slot 0
        press(-6, 50);
        waitState(3, 5000);
        Thread.sleep(1500);
        while (GameScreen.selectedIndex != 6) {
            press(-2, 50);
        }
        press(-5, 50);
        assertTrue(waitState(29, 5000));
        press(-5, 50);
        assertTrue("save screen", waitState(12, 5000));
        Thread.sleep(500);
        assertEquals("nothing saved before the confirm", 0, SaveStore.slotDates[0][1]);
        press(-5, 50);
        Thread.sleep(3000);
        assertTrue("slot 0 written", SaveStore.slotDates[0][1] != 0);
        // back in the system menu: exit confirm (101) -> title
        press(-7, 50);
        assertTrue(waitState(29, 5000));
        while (GameScreen.cursorPos != 5) {
            press(-2, 50);
        }
        press(-5, 50);
        assertTrue(waitState(101, 5000));
        press(-5, 50);
        assertTrue("title", waitState(2, 30000));
        // continue -> load list (27) -> slot 0
        press(-2, 50);
        press(-5, 50);
        assertTrue(waitState(27, 5000));
        press(-5, 50);
        assertTrue("level loaded", waitState(7, 30000));
        assertEquals(level, hero().level);
        assertEquals(x, hero().posX);
        assertEquals(y, hero().posY);
        assertEquals(facing, hero().facing);
    }

    @Test
    public void g_mallPurchaseStaysUnpaidWhenTheSmsFails() throws Exception {
        int left = SmsPaymentScreen.sentCount[1];
        Config.flags[44] = 1; // the mall is open, as a script opens it
        press(-7, 50);
        assertTrue("mall", waitState(59, 5000));
        while (GameScreen.menuSelection != 1) {
            press(-2, 50);
        }
        press(-5, 50); // 双倍经验
        assertTrue("pay dialog", waitState(99, 5000));
        // The confirm key sends only once the fee notice has been read to its end.
        for (int i = 0; i < 40 && !GameScreen.flagHover; i++) {
            press(-2, 50);
        }
        press(-6, 50);
        for (int i = 0; i < 250 && SmsPaymentScreen.sendState == 1; i++) {
            Thread.sleep(20);
        }
        assertEquals("send failed", 3, SmsPaymentScreen.sendState);
        press(-5, 50);
        assertTrue("back to the mall", waitState(59, 5000));
        assertEquals(left, SmsPaymentScreen.sentCount[1]);
        assertTrue("still unpaid", SmsPaymentScreen.canSend(1));
        press(-7, 50);
        assertTrue("back to play", waitState(7, 5000));
    }

    @Test
    public void h_portableShopBuysOneAndLeaves() throws Exception {
        Config.flags[44] = 1;
        GameView.gold = 1000; // as a script's gold gain would
        press(-7, 50);
        assertTrue("mall", waitState(59, 5000));
        while (GameScreen.menuSelection != 0) {
            press(-1, 50);
        }
        press(-5, 50); // 随身商店
        assertTrue("buy list", waitState(53, 5000));
        int bag = GameView.slots.size();
        press(-5, 50); // tab row -> grid
        press(-5, 50); // grid -> quantity 1
        press(-5, 50); // buy
        assertTrue("gold taken", GameView.gold < 1000);
        assertEquals(bag + 1, GameView.slots.size());
        press(-7, 50); // grid -> tab row
        press(-7, 50); // leave
        assertTrue("back to play", waitState(7, 5000));
    }
}
