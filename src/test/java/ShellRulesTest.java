import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu jobs rest on: keypad entry, text fallback. */
public class ShellRulesTest {
    @BeforeClass
    public static void start() {
        MidletHarness.start();
        JJMIDlet.resumeGame();
        MidletHarness.waitFor("first screen", () -> MainCanvas.instance != null && MainCanvas.instance.currentScreen != null);
    }

    static void type(MenuScreen s, char... keys) {
        for (char k : keys) {
            NameEntry.handleKey(k, s);
        }
    }

    @Test
    public void nameEntryCyclesAKeysLettersAndCommitsOnAnotherKeyOrAfterASecond() {
        MenuScreen s = new MenuScreen(240, 320, null, null);
        NameEntry.start(0, 40, "", s, false, 1);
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
        assertEquals("PAA", new String(NameEntry.chars, 0, NameEntry.len + 1));
        // once committed, the delete key takes the last letter back; the left soft key gives the result
        NameEntry.lastKeyTime -= 1100;
        NameEntry.draw();
        NameEntry.handleKey(-7, s);
        assertFalse(NameEntry.handleKey(-6, s));
        assertEquals("PA", NameEntry.getResult());
        // at most six letters
        type(s, '3', '4', '5', '6', '8', '9');
        NameEntry.handleKey(-6, s);
        assertEquals("PADGJM", NameEntry.getResult());
    }

    @Test
    public void aMissingTextFileFallsBackToLanguage0() {
        String[] saved = MainCanvas.languages.clone();
        try {
            MainCanvas.languages[1] = "xx";
            MainCanvas.langIndex = 1;
            MainCanvas.loadLanguageTexts();
            assertEquals(0, MainCanvas.langIndex);
            assertEquals("Play", MainCanvas.texts[4]);
            assertEquals("Demo version: some tracks are locked.", TrickMapScreen.dialogStrings[2]);
            assertEquals("IIII", MainCanvas.texts[44]);
        } finally {
            MainCanvas.languages = saved;
        }
    }
}
