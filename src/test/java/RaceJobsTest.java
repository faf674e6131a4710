/*
 * Plays one game through a fixed run of race jobs with simulated keys and direct writes to car
 * positions, checking speeds, menus, places, points and the score upload. Each test continues from
 * the state the previous one left, so the letter prefixes under name-ascending order keep the run
 * valid. Positions are written in fixed point, pixels shifted left by 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** The race jobs, one after another on one game started behind the wrapper, driven by keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceJobsTest {
    /**
     * Key codes as keyPressed receives them: arrows, fire, then the left and right soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Shared by every test; e is read once and kept across races, while its cars and track are
     * rebuilt or cleared underneath.
     */
    static TrickMapScreen c;
    static RaceEngine e;

    @BeforeClass
    public static void start() {
        c = MidletHarness.startGame();
        e = MainCanvas.gameController;
        // FIRE takes the first language on screen 3, and the right soft key answers the sound
        // prompt on screen 12, leaving the main menu up.
        showing(3);
        keys(FIRE);
        showing(12);
        keys(SOFT_RIGHT);
        showing(4);
    }

    static void keys(int... codes) {
        for (int code : codes) {
            MidletHarness.press(c, code);
            // A press only sets pendingKey; its return to 0 shows the game loop took the key, and
            // the pause lets any screen change start.
            MidletHarness.waitFor("key taken", () -> c.pendingKey == 0);
            sleep(100);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException x) {
            throw new AssertionError(x);
        }
    }

    static MenuScreen showing(int type) {
        // Unlike ShellMenuTest's version, this also requires screenState 2, not just a matching
        // screen type.
        MidletHarness.waitFor("screen " + type, () -> c.screenState == 2 && c.currentScreen != null && c.currentScreen.type == type);
        return c.currentScreen;
    }

    /** From the main menu: Play, the first profile, Start race; returns once the cars are let go. */
    static void startRace() {
        showing(4);
        keys(FIRE, FIRE, FIRE);
        // The wait needs loopState 5, built cars, a finished intro and inputDelay below zero, not
        // just the race screen.
        MidletHarness.waitFor("race running", () -> c.loopState == 5 && e.cars != null && !e.introRunning && e.inputDelay < 0);
    }

    /** Keeps the player at (x, y) for ms, as the car would be over that spot. */
    static void hold(int x, int y, long ms) {
        // Rewritten every 10 ms for the whole span because the engine moves the car each frame; x
        // 500 is stored as 128000.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; sleep(10)) {
            e.player.fixedX = x << 8;
            e.player.fixedY = y << 8;
        }
    }

    // the opponents go 400 pixels behind the player, out of its way
    static void clearWay() {
        for (int i = 1; i < e.cars.length; i++) {
            e.cars[i].fixedX = e.player.fixedX - (400 << 8);
        }
    }

    /**
     * Opponents 1 to opponentsOver go 10, 20 and so on pixels past track.endX; after 300 ms for
     * the engine to count them home, the player is set 20 pixels short and finishes after them, so
     * finishWith(2) gives place 3 and finishWith(0) place 1.
     */
    static void finishWith(int opponentsOver) {
        for (int i = 1; i <= opponentsOver; i++) {
            e.cars[i].fixedX = (e.track.endX + 10 * i) << 8;
        }
        sleep(300);
        e.player.fixedX = (e.track.endX - 20) << 8;
        showing(130);
    }

    @Test
    public void a_raceLoadsFromProfileAndCarsMove() {
        startRace();
        assertEquals(0, e.sectionIndex);
        assertTrue(e.track.mainLayer == Track.layers[0]);
        // Each car's start x is kept and must have grown by more than 20 pixels after 700 ms.
        int[] x = new int[e.cars.length];
        for (int i = 0; i < x.length; i++) {
            x[i] = e.cars[i].posX;
        }
        sleep(700);
        for (int i = 0; i < x.length; i++) {
            assertTrue("car " + i + " moves", e.cars[i].posX > x[i] + 20);
        }
    }

    @Test
    public void b_keysChangeSpeedAndLane() {
        short[] speeds = e.track.speedTable;
        // row 4 from x 500 is plain road for 400 pixels
        hold(500, 117, 50);
        clearWay();
        c.keyPressed(RIGHT);
        sleep(500);
        c.keyReleased(RIGHT);
        assertTrue("turbo", e.player.speed > speeds[0]);
        hold(500, 117, 50);
        c.keyPressed(LEFT);
        sleep(1200);
        // Holding the left key for 1.2 s lets the speed settle at exactly speeds[3].
        assertEquals("brake", speeds[3], e.player.speed);
        c.keyReleased(LEFT);
        int nitro = e.nitroLevel;
        hold(500, 117, 50);
        c.keyPressed(FIRE);
        sleep(1500);
        c.keyReleased(FIRE);
        assertTrue("nitro used", e.nitroLevel < nitro);
        // The product binds before the shift: with speeds[0] at 1024 the bound is 1024 * 300 >> 8
        // = 1200, about 1.17 times speeds[0].
        assertTrue("nitro", e.player.speed > speeds[0] * 300 >> 8);
        hold(500, 117, 50);
        c.keyPressed(UP);
        sleep(300);
        c.keyReleased(UP);
        assertTrue("up", e.player.posY < 117 - 10);
        hold(500, 90, 50);
        c.keyPressed(DOWN);
        sleep(300);
        c.keyReleased(DOWN);
        assertTrue("down", e.player.posY > 90 + 10);
    }

    @Test
    public void c_roughGroundAndObstaclesSlowTheCar() {
        short[] speeds = e.track.speedTable;
        // grass at cell (17, 4), a rock at (14, 2), road at (20, 3)
        hold(17 * 26 + 13, 4 * 26 + 13, 600);
        assertEquals(speeds[1], e.player.targetSpeed);
        assertTrue("dust", e.player.leftSprite.visible);
        // with sound on, the hit plays its sound once, not every frame on the rock
        MainCanvas.setSetting(0, 3);
        int tones = ToneCounter.lines;
        hold(14 * 26 + 13, 2 * 26 + 13, 600);
        assertEquals(speeds[2], e.player.targetSpeed);
        assertEquals(tones + 1, ToneCounter.lines);
        MainCanvas.setSetting(0, 0);
        hold(20 * 26 + 13, 3 * 26 + 13, 300);
        assertEquals(speeds[0], e.player.targetSpeed);
    }

    @Test
    public void d_pauseContinueRestartQuit() {
        keys(SOFT_RIGHT);
        // The right soft key in a race opens screen 9, the very object held in garageMenu.
        assertTrue(showing(9) == c.garageMenu);
        keys(FIRE);
        MidletHarness.waitFor("continued", () -> c.screenState == 1 && c.loopState == 5);
        int x = e.player.posX;
        sleep(400);
        assertTrue(e.player.posX > x);
        keys(SOFT_RIGHT);
        showing(9);
        // DOWN, FIRE picks the restart entry: the intro runs again with the player back near
        // startX.
        keys(DOWN, FIRE);
        MidletHarness.waitFor("restarted", () -> e.cars != null && e.introRunning);
        assertTrue(e.player.posX < e.track.startX + 70);
        MidletHarness.waitFor("race running", () -> c.loopState == 5 && !e.introRunning && e.inputDelay < 0);
        keys(SOFT_RIGHT);
        MenuScreen garage = showing(9);
        // the garage keeps its selection: down to Exit (action 5)
        while (((MenuItem) garage.items.elementAt(garage.selected)).action != 5) {
            keys(DOWN);
        }
        keys(FIRE);
        showing(6);
        keys(SOFT_LEFT);
        assertTrue(showing(4) == c.mainMenu);
        // Quitting through Exit and screen 6 releases the track and leaves the profile slot null
        // or a single byte.
        assertEquals(null, e.track);
        byte[] profile = c.slotData[0];
        assertTrue(profile == null || profile.length == 1);
    }

    @Test
    public void e_lateFinishDoesNotQualify() {
        startRace();
        finishWith(2);
        // Two opponents home first make the player third, which does not qualify, so
        // slotData[0][0] stays 0 and 10 points are counted.
        assertEquals(3, e.place);
        assertFalse(e.qualified);
        assertEquals(0, c.slotData[0][0]);
        assertEquals(10, MainCanvas.pointsTotal);
        keys(SOFT_RIGHT);
    }

    @Test
    public void f_qualifyingFinishOpensNextSection() {
        startRace();
        assertEquals(0, e.sectionIndex);
        finishWith(1);
        assertEquals(2, e.place);
        assertTrue(e.qualified);
        assertEquals(1, c.slotData[0][0]);
        // pointsTotal is cumulative: 10 from test e plus 20 for second place gives 30, and
        // slotData[0][0] now selects section 1.
        assertEquals(30, MainCanvas.pointsTotal);
        keys(SOFT_RIGHT);
        startRace();
        assertEquals(1, e.sectionIndex);
        assertTrue(e.track.mainLayer == Track.layers[1]);
    }

    @Test
    public void g_scoreSentToTheShippedCommunityUrl() {
        // No startRace here: the section-1 race left running by test f is won, adding 30 points to
        // reach 60.
        finishWith(0);
        assertEquals(77, ((MenuItem) c.currentScreen.items.lastElement()).action);
        keys(FIRE);
        MenuScreen send = showing(21);
        assertEquals(78, send.titleItem.action);
        assertEquals(60, MainCanvas.pointsTotal);
        assertTrue(((MenuItem) send.items.elementAt(0)).getLabel().indexOf("60") > 0);
        // Yes hands the URL from /lang, signed with the score, to the phone
        String[] shown = new String[1];
        Message.addListener((level, title, text, cause) -> shown[0] = text);
        keys(SOFT_LEFT);
        MidletHarness.waitFor("the phone's message", () -> shown[0] != null);
        // The expected URL comes from the same signer with the same score and language, and must
        // end the phone's message after a space.
        String url = RequestSigner.buildSignedUrl(60, "en");
        assertTrue(url.startsWith("http://localhost/score?GID=3&id="));
        assertTrue(shown[0], shown[0].endsWith(" " + url));
    }
}
