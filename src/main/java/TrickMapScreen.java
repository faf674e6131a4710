import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The game's own canvas: fills MainCanvas's hooks with the screens and actions of this game.
 */
public class TrickMapScreen extends MainCanvas {
    public static String[] dialogStrings;

    public boolean freePlay;

    public TrickMapScreen(GameMidlet owner) {
        super(owner);
    }

    // ---- shell (issue 4) ----

    /** A null screen is the race; any other screen becomes the current menu. */
    public void onScreenShown(MenuScreen screen) {
        if (screen == null) {
            currentScreen = null;
            screenState = 1;
        } else {
            currentScreen = screen;
            screenState = 2;
            screen.show();
        }
    }

    /** Shows the splash for a moment, then the language choice or the sound prompt. */
    public void onEnterScreen() {
        splashScreen = createScreen(0, null);
        splashScreen.addItem(2, 2, null);
        splashScreen.layout();
        screenState = 0;
        requestRepaint();
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
        }
        openScreen(GameMidlet.newSettings, GameMidlet.hasLanguages);
    }

    /**
     * The code entry (# and four keys): 1793 opens every section of the career for the selected
     * profile (its progress byte 0 becomes the last section of /career), and saves.
     */
    public void onText(String text) {
        if (!"1793".equals(text)) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/career"));
            int last = in.readByte() - 1;
            in.close();
            byte[] data = slotData[selectedSlot];
            if (data == null || data.length < 3) {
                data = new byte[3];
            }
            data[0] = (byte) last;
            slotData[selectedSlot] = data;
            saveSettings();
        } catch (IOException e) {
        }
    }

    /** dialogStrings follow section 0 in the text file (section 1), in the same layout. */
    public void loadExtraTexts(DataInputStream stream) {
        try {
            String[] strings = new String[stream.readShort()];
            for (int i = 0; i < strings.length; ++i) {
                strings[i] = stream.readUTF();
            }
            dialogStrings = strings;
        } catch (IOException e) {
        }
        super.loadExtraTexts(stream);
    }

    /** Menus draw on dark blue. */
    public void clearBackground() {
        GameMidlet.graphics.setColor(0x101830);
        GameMidlet.graphics.fillRect(0, 0, width, height);
    }

    // ---- race (issue 5) ----

    public void onLoad() {
    }

    public void requestExit(int code) {
        super.requestExit(code);
    }

    public void saveProfile() {
    }

    public void loadBackground() {
    }

    public static void resetTransition() {
    }

    // ---- both: each case belongs to the issue named beside it ----

    public MenuScreen createScreen(int type, MenuScreen parent) {
        MenuScreen screen = null;
        switch (type) {
            case 15:
                // the quit prompt: yes (action 83) quits the MIDlet
                screen = super.createScreen(5, parent);
                screen.titleItem.action = 83;
                break;
            case 6: // race
                break;
            case 21: // race
                break;
            case 130: // race
                break;
            default:
                return super.createScreen(type, parent);
        }
        if (screen != null) {
            screen.type = type;
        }
        return screen;
    }

    public void handleAction(MenuItem item, MenuScreen parent) {
        if (item == null) {
            return;
        }
        switch (item.action) {
            case 12:
                // the main menu's first item opens the profiles
                onScreenShown(createScreen(16, parent));
                break;
            case 17: // race
                break;
            case 58: // race: after the shell's own handling, the picked profile's race starts
                super.handleAction(item, parent);
                break;
            default:
                super.handleAction(item, parent);
        }
    }
}
