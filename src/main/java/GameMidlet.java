import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet base: the first startApp builds the game canvas and the race engine, reads
 * languages, settings, texts, font and images and starts the canvas; later calls resume it.
 */
public abstract class GameMidlet extends MIDlet {
    public static GameMidlet instance;

    public static Graphics graphics;

    // slots 0..4 the menus (2 = splash), 5 the track's tiles, 6..31 the race's sprite frames
    public static Image[] images;

    public static byte[] imageFlags;

    // what the first start found; onEnterScreen picks the first screen from them
    static boolean newSettings;

    static boolean hasLanguages;

    static {
        images = new Image[32];
        imageFlags = new byte[32];
    }

    public GameMidlet() {
        instance = this;
    }

    public void startApp() {
        // No canvas yet means this is the first start. Every later startApp takes the resume
        // branch.
        TrickMapScreen canvas = (TrickMapScreen) MainCanvas.instance;
        if (canvas == null) {
            canvas = new TrickMapScreen(this);
            canvas.setFullScreenMode(true);
            MainCanvas.gameController = new RaceEngine();
            hasLanguages = canvas.initLanguages();
            newSettings = canvas.loadSettings();
            // the run loop starts muted; the sound prompt's yes brings the saved level back
            MainCanvas.defaultLevel = MainCanvas.getSetting(0);
            MainCanvas.loadLanguageTexts();
            BitmapFont.loadFont(getClass());
            try {
                images[2] = Image.createImage("/splash.png");
                imageFlags[2] = 1;
            } catch (IOException e) {
            }
            canvas.startThread();
        } else {
            // resume: JJMIDlet has put the canvas back on the display; showNotify lets the loop go on
            canvas.showNotify();
        }
    }

    public void pauseApp() {
        if (MainCanvas.instance != null) {
            MainCanvas.instance.hideNotify();
        }
    }

    /**
     * Reads one group: a byte n, then n times a short length and that many PNG bytes;
     * images[index + k] gets the k-th frame and flags[index] the group size (at least 1).
     * detail and the last argument are not used.
     */
    public static void loadFrames(DataInputStream in, Image[] images, byte[] flags, int index, int detail, boolean b)
            throws IOException {
        // The count is a signed byte, so a group holds at most 127 frames. A count of 0 or less
        // loads none.
        int n = in.readByte();
        for (int k = 0; k < n; ++k) {
            // Each length is a signed short, so a frame's PNG must be under 32768 bytes.
            byte[] data = new byte[in.readShort()];
            in.readFully(data);
            images[index + k] = Image.createImage(data, 0, data.length);
        }
        // The group size never drops below 1, even when no frame was read.
        flags[index] = (byte) Math.max(1, n);
    }

    public static void drawImageById(int id, int x, int y, int anchor) {
        // Slots that were never loaded, or were already released, draw nothing.
        if (images[id] != null) {
            graphics.drawImage(images[id], x, y, anchor);
        }
    }

    /** Leaves the running race without a result: back to the main menu (as from screen 4). */
    public static void stopGame() {
        MainCanvas.instance.requestExit(4);
    }
}
