import java.io.DataInputStream;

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

    public void onScreenShown(MenuScreen screen) {
    }

    public void onEnterScreen() {
    }

    public void onText(String text) {
    }

    public void loadExtraTexts(DataInputStream stream) {
        super.loadExtraTexts(stream);
    }

    public void clearBackground() {
        super.clearBackground();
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
            case 15: // shell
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
            case 12: // shell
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
