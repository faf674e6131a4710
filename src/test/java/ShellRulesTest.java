import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu jobs rest on: keypad entry, urls, the settings record, text fallback. */
public class ShellRulesTest {
    static TrickMapScreen c;

    @BeforeClass
    public static void start() {
        c = MidletHarness.startGame();
    }

    static void type(MenuScreen s, char... keys) {
        for (char k : keys) {
            NameEntry.handleKey(k, s);
        }
    }

    @Test
    public void nameEntryCyclesAKeysLettersAndCommitsOnAnotherKeyOrAfterASecond() {
        // A standalone 240 by 320 screen, so name entry runs apart from the game's menus.
        MenuScreen s = new MenuScreen(240, 320, null, null);
        NameEntry.start(30, 40, "", s, false, 1);
        assertEquals(30, NameEntry.baseX);
        // 7 holds PQRS7: the sixth press is P again
        type(s, '7', '7', '7');
        assertEquals('R', NameEntry.chars[0]);
        type(s, '7', '7', '7');
        assertEquals('P', NameEntry.chars[0]);
        // another key starts the next letter at once
        type(s, '2');
        assertEquals('A', NameEntry.chars[1]);
        // the same key again within a second changes that letter; after a second draw commits it
        NameEntry.lastKeyTime -= 1100;
        NameEntry.draw();
        type(s, '2');
        // len + 1 also takes in the letter still cycling.
        assertEquals("PAA", new String(NameEntry.chars, 0, NameEntry.len + 1));
        // once committed, the delete key takes the last letter back; the left soft key gives the result
        NameEntry.lastKeyTime -= 1100;
        NameEntry.draw();
        // -7 deletes. -6, the left soft key, ends the entry, and handleKey returns false for it.
        NameEntry.handleKey(-7, s);
        assertFalse(NameEntry.handleKey(-6, s));
        assertEquals("PA", NameEntry.getResult());
        // a delete while a letter is still cycling takes that letter only
        type(s, '3');
        NameEntry.handleKey(-7, s);
        NameEntry.handleKey(-6, s);
        assertEquals("PA", NameEntry.getResult());
        // at most six letters
        type(s, '3', '4', '5', '6', '8', '9');
        NameEntry.handleKey(-6, s);
        assertEquals("PADGJM", NameEntry.getResult());
    }

    @Test
    public void soundBankSkipsAnIdWithoutASlotAndReadsOn() throws Exception {
        Object[] sounds = SoundManager.sounds;
        int[] index = SoundManager.soundIndex;
        // two tones: the first mapped to ids 5 and 0, the second to id 1
        byte[] bank = { 0, 2, 5, 60, 0, 100, 50, 0, 2, 5, 0, 0, 0, 5, 62, 0, 100, 50, 0, 1, 1, 0, 0 };
        try {
            SoundManager.loadSounds(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bank)));
            // Id 5 has no place in the three-entry index and is skipped, but the second tone is
            // still read.
            assertArrayEquals(new int[] { 0, 1, -1 }, SoundManager.soundIndex);
        } finally {
            // These are shared statics the running game uses, so they are put back even if the
            // check fails.
            SoundManager.sounds = sounds;
            SoundManager.soundIndex = index;
        }
    }

    static Object call(String name, String arg) throws Exception {
        // resolveUrl and urlEncode are private statics, reached by reflection.
        Method m = MainCanvas.class.getDeclaredMethod(name, String.class);
        m.setAccessible(true);
        return m.invoke(null, arg);
    }

    @Test
    public void urlsFromJadPropertiesAndTheirEncoding() throws Exception {
        assertEquals("http://a.example/x", call("resolveUrl", "http://a.example/x"));
        assertNull(call("resolveUrl", "jad:No-Such-Property"));
        // An unknown property gives null even when a prefix follows it.
        assertNull(call("resolveUrl", "jad:No-Such-Property|http://p.example/?a=1"));
        assertEquals("Racer", call("resolveUrl", "jad:Game-Name"));
        // A blank prefix gives the bare property value.
        assertEquals("Racer", call("resolveUrl", "jad:Game-Name| "));
        // With a prefix, the value is appended as "&url=".
        assertEquals("http://p.example/?a=1&url=Racer", call("resolveUrl", "jad:Game-Name|http://p.example/?a=1"));
        // past 128 characters the bare property is used
        String longPrefix = "http://p.example/" + new String(new char[120]).replace('\0', 'x');
        assertEquals("Racer", call("resolveUrl", "jad:Game-Name|" + longPrefix));
        assertEquals("a+b-_.%2F%3A%26%E4", call("urlEncode", "a b-_./:&\u00e4"));
        // No leading zero is added: newline (10) gives "%A".
        assertEquals("%A", call("urlEncode", "\n"));
    }

    @Test
    public void settingsAndPlayerDataAreReadBack() {
        // This holds only if no test in this JVM has saved settings before this one.
        assertTrue("no record before the first save", GameMidlet.newSettings);
        MainCanvas.settings = new int[] { 3, 0, 1 };
        MainCanvas.langIndex = 1;
        c.selectedSlot = 2;
        c.playerNames = new String[] { "ANNA", "", "BOB7" };
        c.slotData = new byte[][] { { 1, 2, 3 }, null, {} };
        c.saveSettings();
        MainCanvas.settings = new int[3];
        MainCanvas.langIndex = 0;
        c.selectedSlot = 0;
        c.playerNames = new String[3];
        c.slotData = new byte[3][];
        assertFalse(c.loadSettings());
        assertArrayEquals(new int[] { 3, 0, 1 }, MainCanvas.settings);
        assertEquals(1, MainCanvas.langIndex);
        assertEquals(2, c.selectedSlot);
        assertEquals("ANNA", c.getPlayerName(0));
        // An empty name reads back as RACER plus the slot number counted from 1.
        assertEquals("RACER2", c.getPlayerName(1));
        assertArrayEquals(new byte[] { 1, 2, 3 }, c.slotData[0]);
        // an empty profile is stored as {-1}
        assertArrayEquals(new byte[] { -1 }, c.slotData[1]);
        assertEquals(0, c.slotData[2].length);
    }

    @Test
    public void aMissingTextFileFallsBackToLanguage0() {
        // The array is edited in place, so the clone is put back afterwards.
        String[] saved = MainCanvas.languages.clone();
        try {
            MainCanvas.languages[1] = "xx";
            MainCanvas.langIndex = 1;
            MainCanvas.loadLanguageTexts();
            // When a language's text file is missing, the texts of language 0 are loaded and
            // langIndex is set to 0.
            assertEquals(0, MainCanvas.langIndex);
            assertEquals("Play", MainCanvas.texts[4]);
            assertEquals("Demo version: some tracks are locked.", TrickMapScreen.dialogStrings[2]);
            assertEquals("IIII", MainCanvas.texts[44]);
        } finally {
            MainCanvas.languages = saved;
        }
    }
}
