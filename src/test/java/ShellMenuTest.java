/*
 * Drives the game's menus with simulated keys through language choice, options, help, renaming,
 * clearing a profile, an unlock code, pause and quit, reading screens and stored data after each
 * step. Tests share one canvas and continue from each other's menu position under name-ascending
 * order, and z_ runs last because it ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu jobs, one after another on one MIDlet started behind the wrapper, driven by keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellMenuTest {
    /**
     * Digits and '#' are sent as their character codes, next to these negative key codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static TrickMapScreen c;

    @BeforeClass
    public static void start() {
        c = MidletHarness.startGame();
    }

    static void keys(int... codes) {
        for (int code : codes) {
            MidletHarness.press(c, code);
            MidletHarness.waitFor("key taken", () -> c.pendingKey == 0);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Matches on type alone; RaceJobsTest's version also requires screenState 2.
     */
    static MenuScreen showing(int type) {
        MidletHarness.waitFor("screen " + type, () -> c.currentScreen != null && c.currentScreen.type == type);
        return c.currentScreen;
    }

    static String label(MenuScreen s, int i) {
        return ((MenuItem) s.items.elementAt(i)).getLabel();
    }

    @Test
    public void a_languageChoiceSwitchesTexts() {
        // Two languages are offered; DOWN, FIRE picks the second, index 1, whose texts then show,
        // and the left soft key on the sound prompt leaves setting 0 at 2.
        MenuScreen languages = showing(3);
        assertEquals(2, languages.items.size());
        keys(DOWN, FIRE);
        MenuScreen prompt = showing(12);
        assertEquals(1, MainCanvas.langIndex);
        assertEquals("Ton einschalten?", label(prompt, 0));
        keys(SOFT_LEFT);
        assertEquals("Spielen", label(showing(4), 0));
        assertEquals(2, MainCanvas.getSetting(0));
        // the menu's glyphs reach the screen (paint lets one frame through once painting is cleared)
        MainCanvas.painting = false;
        int yellow = 0;
        for (int p : MidletHarness.frame(c)) {
            // The alpha byte is masked off, so only the RGB value has to match.
            yellow += (p & 0xFFFFFF) == 0xFFD040 ? 1 : 0;
        }
        assertTrue("the selected item in font 1", yellow > 20);
    }

    @Test
    public void b_optionsAreSavedAndRestored() {
        keys(DOWN, FIRE);
        showing(7);
        // LEFT on the first row lowers setting 0 from 2 to 1, RIGHT changes the second row, and
        // with two languages RIGHT on the third takes langIndex from 1 to 0.
        keys(LEFT, DOWN, RIGHT, DOWN, RIGHT);
        assertEquals(1, MainCanvas.getSetting(0));
        assertEquals(0, MainCanvas.getSetting(1));
        // the language switch reloads the texts and rebuilds the menus at once
        assertEquals(0, MainCanvas.langIndex);
        assertEquals("Play", label(c.mainMenu, 0));
        keys(SOFT_RIGHT);
        assertTrue(showing(4) == c.mainMenu);
        // a restart reads the record store afresh
        MainCanvas.settings = new int[] { 3, 1, 0 };
        MainCanvas.langIndex = 1;
        assertEquals(false, c.loadSettings());
        assertEquals(1, MainCanvas.getSetting(0));
        assertEquals(0, MainCanvas.getSetting(1));
        assertEquals(0, MainCanvas.langIndex);
    }

    @Test
    public void c_helpShowsSection18AndVersionAboutSection17() {
        keys(DOWN, DOWN, FIRE);
        MenuScreen help = showing(2);
        assertEquals("In the menus, move with up and down, change an option with left and right, and choose with fire.",
                label(help, 0));
        // The last help line takes MIDlet-Version from the JAD the harness writes.
        assertEquals("Version: 1.0.0", label(help, help.items.size() - 1));
        keys(SOFT_RIGHT);
        showing(4);
        // With demoEnabled the same key gives a screen whose first line is dialogStrings[2], so
        // the flag is cleared again right after.
        MainCanvas.demoEnabled = true;
        keys(FIRE);
        assertEquals(TrickMapScreen.dialogStrings[2], label(showing(2), 0));
        MainCanvas.demoEnabled = false;
        keys(SOFT_RIGHT);
        showing(4);
        c.loadScreenText(17, c.mainMenu);
        assertEquals("Racer, a side-scrolling racing game.", label(showing(2), 0));
        keys(SOFT_RIGHT);
        showing(4);
    }

    @Test
    public void d_renameWithKeypad() {
        // Screen 16 lists the profiles by name; the second item of screen 19 opens name entry on
        // screen 18.
        keys(UP, UP, FIRE);
        showing(16);
        keys(FIRE);
        showing(19);
        keys(DOWN, FIRE);
        showing(18);
        // RACER1 -> RAC, then 2 2 3 -> RACBD
        keys(SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT, '2', '2', '3', SOFT_LEFT);
        assertEquals("RACBD", label(showing(16), 0));
        keys(SOFT_RIGHT);
        showing(4);
        // The name is cleared in memory and reloaded, to show the rename was saved.
        c.playerNames[0] = null;
        c.loadSettings();
        assertEquals("RACBD", c.getPlayerName(0));
    }

    @Test
    public void e_clearSlotAfterPrompt() {
        // Slot 1 is seeded with two bytes; clearing it after the prompt leaves {-1}, the stored
        // form of an empty profile.
        c.slotData[1] = new byte[] { 4, 2 };
        keys(FIRE);
        showing(16);
        keys(DOWN, FIRE);
        showing(19);
        keys(DOWN, DOWN, FIRE);
        assertEquals("Clear this profile?", label(showing(17), 0));
        keys(SOFT_LEFT);
        showing(19);
        assertEquals(1, c.slotData[1].length);
        assertEquals(-1, c.slotData[1][0]);
        keys(SOFT_RIGHT, SOFT_RIGHT);
        showing(4);
    }

    @Test
    public void f_codeOpensTheCareerForTheSelectedProfile() throws Exception {
        java.io.DataInputStream in = new java.io.DataInputStream(c.getClass().getResourceAsStream("/career"));
        // The expected value is the first byte of /career minus one.
        int last = in.readByte() - 1;
        c.slotData[0] = null;
        keys('#', '1', '7', '9', '3');
        MidletHarness.waitFor("code taken", () -> c.slotData[0] != null);
        assertEquals(last, c.slotData[0][0]);
        c.slotData[0] = null;
        c.loadSettings();
        assertEquals(last, c.slotData[0][0]);
        assertTrue(showing(4) == c.mainMenu);
    }

    @Test
    public void g_pausedMidletTakesNoKeysUntilResumed() throws Exception {
        MenuScreen menu = showing(4);
        int before = menu.selected;
        JJMIDlet.instance.pauseApp();
        Thread.sleep(200);
        // press is called directly because keys would wait for pendingKey to clear; after startApp
        // the held DOWN must move the selection by exactly one.
        MidletHarness.press(c, DOWN);
        Thread.sleep(300);
        assertEquals(before, menu.selected);
        JJMIDlet.instance.startApp();
        MidletHarness.waitFor("key taken after resume", () -> menu.selected == before + 1);
        // UP puts the selection back where the next test expects it.
        keys(UP);
    }

    @Test
    public void z_quitFromMainMenu() {
        keys(UP, FIRE);
        MenuScreen prompt = showing(15);
        assertEquals("Really quit?", label(prompt, 0));
        keys(SOFT_LEFT);
        MidletHarness.waitFor("MIDlet gone", () -> JJMIDlet.exited);
    }
}
