import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's own canvas: fills MainCanvas's hooks with the screens and actions of this game.
 */
public class TrickMapScreen extends MainCanvas {
    public static String[] dialogStrings;

    public boolean freePlay;

    public TrickMapScreen(GameMidlet owner) {
        super(owner);
    }

    // ---- the menus: screens, texts, code entry ----

    /** A null screen is the race; any other screen becomes the current menu. */
    public void onScreenShown(MenuScreen screen) {
        // screenState 1 is the race, 2 a menu; onEnterScreen uses 0 for the splash.
        if (screen == null) {
            currentScreen = null;
            screenState = 1;
        } else {
            currentScreen = screen;
            screenState = 2;
            screen.show();
        }
    }

    /**
     * Shows the splash for a moment, then the language choice (no saved settings yet and more than
     * one language), otherwise the sound prompt in front of the main menu.
     */
    public void onEnterScreen() {
        splashScreen = createScreen(0, null);
        splashScreen.addItem(2, 2, null);
        splashScreen.layout();
        screenState = 0;
        requestRepaint();
        try {
            // This blocks the calling thread for 1.5 s while the splash shows.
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
            // The first byte of /career is the section count, so the last section is count - 1.
            int last = in.readByte() - 1;
            in.close();
            byte[] data = slotData[selectedSlot];
            // A missing or too-short profile is replaced by 3 bytes, with 0 points.
            if (data == null || data.length < 3) {
                data = new byte[3];
            }
            // Only the progress byte changes; an existing profile keeps its points.
            data[0] = (byte) last;
            slotData[selectedSlot] = data;
            saveSettings();
        } catch (IOException e) {
        }
    }

    /** dialogStrings follow section 0 in the text file (section 1), in the same layout. */
    public void loadExtraTexts(DataInputStream stream) {
        try {
            // Any read failure leaves dialogStrings unchanged.
            String[] strings = new String[stream.readShort()];
            for (int i = 0; i < strings.length; ++i) {
                strings[i] = stream.readUTF();
            }
            dialogStrings = strings;
        } catch (IOException e) {
        }
        // This must run after section 1 is read, because super continues from the stream's current
        // position.
        super.loadExtraTexts(stream);
    }

    /** Menus draw on their background image (dark blue), made again by loadBackground after a race. */
    public void clearBackground() {
        // onLoad nulls backImage, so the first menu after a race rebuilds it here.
        if (backImage == null) {
            loadBackground();
        }
        GameMidlet.graphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // ---- the race ----

    /**
     * The selected profile's progress (slotData: opened section, points as a short; {-1} or null
     * when empty) goes to the engine, which races the last section opened.
     */
    public void onLoad() {
        byte[] data = slotData[selectedSlot];
        RaceEngine engine = gameController;
        backImage = null;
        engine.openedSection = 0;
        engine.points = 0;
        if (data != null && data.length >= 3) {
            engine.openedSection = data[0];
            // Points are an unsigned big-endian short: bytes 0x01 0x2C give 300.
            engine.points = (data[1] & 0xFF) << 8 | data[2] & 0xFF;
        }
        // freePlay always races section 0; otherwise the last section opened is raced.
        engine.sectionIndex = freePlay ? 0 : engine.openedSection;
        pointsTotal = engine.points;
        resetTransition();
    }

    /** The race is over or quit: LoaderThread saves, frees and returns to a menu; run() waits in state 7. */
    public void requestExit(int code) {
        exitRequested = false;
        loopState = 7;
        new LoaderThread(this, code).start();
    }

    /** Writes the finished race's progress into the profile; a race not finished changes nothing. */
    public void saveProfile() {
        RaceEngine engine = gameController;
        // A place of 0 means the race did not finish.
        if (engine.place == 0) {
            return;
        }
        // Written high byte then low byte, as onLoad reads them. Points above 65535 keep only the
        // low 16 bits.
        slotData[selectedSlot] = new byte[] { (byte) engine.openedSection, (byte) (engine.points >> 8), (byte) engine.points };
        pointsTotal = engine.points;
    }

    /** The menus' background image; a race frees it (onLoad) and LoaderThread makes it again. */
    public void loadBackground() {
        backImage = Image.createImage(width, height);
        Graphics g = backImage.getGraphics();
        g.setColor(0x101830);
        g.fillRect(0, 0, width, height);
    }

    /** Clears the track's end-of-track and opponent flags for the next race. */
    public static void resetTransition() {
        Track.endTriggered = false;
        Track.stopScroll = false;
        Track.triggerArmed = false;
        Track.opponentOut = false;
        Track.timeTrial = false;
        RaceCar.brakeDisabled = false;
    }

    // ---- screens and actions of the menus and the race ----

    public MenuScreen createScreen(int type, MenuScreen parent) {
        MenuScreen screen = null;
        switch (type) {
            case 15:
                // the quit prompt: yes (action 83) quits the MIDlet
                screen = super.createScreen(5, parent);
                screen.titleItem.action = 83;
                break;
            case 6:
                // the garage's exit: yes (action 4) leaves the race without a result
                screen = super.createScreen(5, parent);
                screen.titleItem.action = 4;
                break;
            case 21:
                // the score goes to the community URL, signed (action 78)
                screen = super.createScreen(0, parent);
                screen.addItem(3, new StringBuffer(texts[76]).append(" (").append(pointsTotal).append(")").toString(), true);
                screen.titleItem = new MenuItem(10, 23);
                screen.titleItem.action = 78;
                screen.backItem = new MenuItem(10, 24, parent);
                screen.layout();
                break;
            case 130:
                screen = createResultScreen(parent);
                break;
            default:
                return super.createScreen(type, parent);
        }
        if (screen != null) {
            // The requested type is stored, so screens built from type 5 or 0 still report 15, 6,
            // 21 or 130.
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
            case 17:
                // the garage's restart: the race loads again from the start
                gameController.releaseResources();
                onScreenShown(null);
                // Resources are released first; loopState 4 then loads the race again.
                loopState = 4;
                break;
            case 58:
                // after the shell's own handling, the picked profile's race starts
                super.handleAction(item, parent);
                onScreenShown(null);
                loopState = 4;
                break;
            default:
                super.handleAction(item, parent);
        }
    }

    /** The race result: the places, the points and whether the next section opened. */
    private MenuScreen createResultScreen(MenuScreen parent) {
        RaceEngine engine = gameController;
        MenuScreen screen = super.createScreen(0, parent);
        screen.addItem(2, 70, null);
        for (int i = 0; i < engine.resultNames.length; i++) {
            // Places are numbered from 1, in resultNames order.
            screen.addItem(2, -1, new StringBuffer().append(i + 1).append(". ").append(engine.resultNames[i]).toString());
        }
        String text;
        if (!engine.qualified) {
            // Not qualified: the text names the qualifying range, e.g. " 1-3".
            text = new StringBuffer(texts[71]).append(" 1-").append(engine.qualifyingPlace).toString();
        } else if (engine.sectionIndex < engine.sections.length - 1) {
            text = texts[72];
        } else {
            text = texts[73];
        }
        screen.addItem(3, text, true);
        screen.addItem(2, -1, new StringBuffer(texts[74]).append(": ").append(engine.points).toString());
        // Sending the score is offered only when a URL prefix is set.
        if (RequestSigner.urlPrefix != null) {
            screen.addItem(0, 75, null).action = 77;
        }
        screen.backItem = new MenuItem(10, 0, parent);
        screen.layout();
        return screen;
    }
}
