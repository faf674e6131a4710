/*
 * Runs a MIDP canvas that drives a small state-machine game loop, paints whichever screen is
 * active, builds menu screens by numeric type, carries out menu actions, and stores settings and
 * player slots in a record store. run() first makes this canvas the current display and restarts
 * itself on a new thread; from then on loopState chooses between ticking menus at about 70 ms a
 * frame, loading, waiting for the race engine, and ticking the race. Key events arrive on the UI
 * thread and reach the loop through the volatile pendingKey field, except while racing, when most
 * keys go straight to the RaceEngine. paint only draws after requestRepaint has cleared the static
 * painting flag, so frames are drawn when the loop asks for them. Language texts and URLs come
 * from resources read by initLanguages and loadLanguageTexts, and settings, RequestSigner state
 * and player data are written together as one record in store "op".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// MainCanvas - canvas that runs the game loop, paints frames and builds the menus.
public class MainCanvas extends Canvas implements Runnable {
    /**
     * Set by the constructor; loadLanguageTexts uses it for resource lookup and for
     * loadExtraTexts.
     */
    public static MainCanvas instance = null;

    /**
     * Starts at -1 and is passed to RequestSigner.buildSignedUrl when action 78 opens the signed
     * URL.
     */
    public static int pointsTotal = -1;

    public static boolean paused = false;

    /**
     * Time at which the loop plays sound 0 once; Long.MAX_VALUE means nothing is scheduled.
     * waitForResume sets it, and the menu loop and hideNotify clear it.
     */
    private long nextTickMillis = Long.MAX_VALUE;

    /**
     * Set to true by initLanguages when /lang has a "demo" key; loadScreenText then puts an extra
     * line at the top of section 18.
     */
    public static boolean demoEnabled;

    /**
     * When true, the garage menu is built without its second item.
     */
    public static boolean extraItemsHidden = false;

    public static GameMidlet midlet;

    /**
     * Graphics passed to the latest paint call; paint copies it into GameMidlet and RaceEngine so
     * their drawing code uses the same target.
     */
    public static Graphics graphics;

    /**
     * Dereferenced without a null check everywhere except hideNotify, so it must be set before the
     * loop, setSetting or createScreen(7) use it.
     */
    public static RaceEngine gameController;

    private Display display;

    public Image backImage;

    public byte flagByte;

    /**
     * Volatile flag that lets showNotify and hideNotify each act only once per transition, however
     * often the platform calls them.
     */
    private volatile boolean hidden = false;

    public static MenuItem defaultStyle;

    /**
     * Filled from getWidth at the start of run; menus and clearBackground use it instead of asking
     * the canvas again.
     */
    public static int width;

    public static int height;

    /**
     * Selects what paint draws: 1 race, -3 black screen, -1 onInit, 0 splash with logo, anything
     * else the current menu screen. keyPressed also treats 1 as racing.
     */
    public int screenState = -3;

    /**
     * Loop state read by run: 1 start thread, 2 enter, 3 menus, 4 load, 5 race, 6 wait for race, 7
     * wait for exit; -1 ends the loop.
     */
    public int loopState = 1;

    /**
     * Set by requestExit; loop state 7 stays put until it becomes true.
     */
    public volatile boolean exitRequested;

    /**
     * Holds up to four key codes typed after '#'; cleared once four have been collected.
     */
    private StringBuffer keyBuffer = new StringBuffer(3);

    private boolean collectingCode;

    public static Thread thread;

    /**
     * Handoff from the UI thread to the loop thread; 0 means no key is waiting, and the loop
     * clears it after reading.
     */
    public volatile int pendingKey;

    private int lastKey;

    /**
     * Time of the last press or repeat; 0 means no key is held, so auto-repeat is off.
     */
    private long keyTime = 0L;

    private boolean keyRepeating = false;

    /**
     * showTime is set by showNotify and cleared by hideNotify; waitForResume polls it to learn
     * when the canvas is visible again.
     */
    private long showTime;

    /**
     * Nonzero after a hide that waitForResume has not yet handled.
     */
    private long hideTime;

    /**
     * Held while painting screens that have flag 2, which createScreen sets on the options screen
     * when it carries a language item.
     */
    private final Object paintLock = new Object();

    /**
     * Used only for timed waits in the loop and in waitForResume, so those waits run out on their
     * timeouts.
     */
    private final Object sleepLock = new Object();

    public static int counter;

    public MenuScreen currentScreen;

    public MenuScreen mainMenu;

    public MenuScreen garageMenu;

    /**
     * Index 0 is the sound level (0 is mute, otherwise the volume is value - 1) and index 1 the
     * vibration choice; each entry is saved as a single byte.
     */
    public static int[] settings = { 0, 1, 0 };

    /**
     * Sound level used when action 21 turns sound on; 0 means level 2.
     */
    public static int defaultLevel;

    /**
     * Strings of the current language, from the first section of its text resource; entries 43 to
     * 45 are always overwritten after loading.
     */
    public static String[] texts;

    /**
     * Number of languages whose text resource exists; only the first langCount entries of
     * languages are meaningful.
     */
    public static byte langCount;

    /**
     * Stays -1 until initLanguages or loadSettings gives it a value.
     */
    public static byte langIndex;

    public static String[] languages;

    public static String portalUrl;

    public static String visitUrl;

    public static String playerNamePrefix;

    /**
     * One byte array per slot; an array holding just -1 is what a reset or a missing slot is saved
     * as.
     */
    public byte[][] slotData = new byte[3][];

    public String[] playerNames = new String[3];

    /**
     * pendingSlot is the slot picked in the slot list and being worked on; action 58 copies it
     * into selectedSlot.
     */
    public int selectedSlot = 0;

    public int pendingSlot = 0;

    public MenuScreen splashScreen = null;

    public long lastStamp = -1L;

    /**
     * Starts true, set in the static block, so paint ignores every call until the first
     * requestRepaint.
     */
    public static boolean painting;

    static {
        playerNamePrefix = "RACER";
        painting = true;
    }

    /**
     * Seeds RequestSigner.rngState from the clock; loadSettings later replaces it with the saved
     * value if a record exists.
     */
    public MainCanvas(GameMidlet owner) {
        RequestSigner.rngState = System.currentTimeMillis();
        demoEnabled = false;
        midlet = owner;
        display = Display.getDisplay(owner);
        instance = this;
        MenuScreen.canvas = this;
        langIndex = -1;
    }

    /**
     * Calls run on the caller's thread; with loopState at 1, run only shows the canvas, starts the
     * loop thread and returns.
     */
    public final void startThread() {

        run();
    }

    public final void paint(Graphics g) {
        // Skips paints the loop did not request, such as platform repaints after showNotify.
        if (painting) {
            return;
        }
        // Set back to true so one requestRepaint gives at most one drawn frame.
        painting = true;

        graphics = g;
        GameMidlet.graphics = g;
        RaceEngine.screenGraphics = graphics;
        if (screenState == 1) {
            gameController.paint();
        } else if (screenState == -3) {
            clearScreen();
        } else if (screenState == -1) {
            onInit();
        } else if (screenState == 0) {
            GameMidlet.graphics.setColor(0xFFFFFF);
            GameMidlet.graphics.fillRect(0, 0, width, height);
            // Splash screen: a white fill, image 2 centred at the top, then the splash menu over
            // it.
            GameMidlet.drawImageById(2, width >> 1, 20, Graphics.HCENTER | Graphics.TOP);
            splashScreen.draw(GameMidlet.graphics);
        } else if (currentScreen != null) {
            clearBackground();
            // Screens with flag 2 are drawn while holding paintLock.
            if ((currentScreen.flags & 2) != 0) {
                synchronized (paintLock) {
                    currentScreen.draw(GameMidlet.graphics);
                }
            } else {
                currentScreen.draw(graphics);
            }
            afterRender();
        }
    }

    public void clearScreen() {
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public void clearBackground() {
        GameMidlet.graphics.setColor(0);
        GameMidlet.graphics.fillRect(0, 0, width, height);
    }

    public void afterRender() {
    }

    /**
     * Only on type-3 screens (the language chooser) draws a filled, outlined box behind the
     * selected item and then restores the previous colour. With a horizontally centred anchor x is
     * shifted left by half the width: for width 176 the offset is -88, so the box starts at -84
     * and is 168 wide.
     */
    public void drawSelection(Graphics g, int anchor, MenuScreen screen, MenuItem item, boolean selected) {
        if (screen.type == 3 && selected) {

            int offsetX = 0;
            int oldColor = g.getColor();
            int boxHeight = item.getHeight() + 2;
            if ((anchor & Graphics.HCENTER) != 0) {
                offsetX = 0 - (width >> 1);
            }

            g.setColor(2577467);
            g.fillRect(offsetX + 4, item.y - 2, width - 8, boxHeight);
            g.setColor(5085549);
            g.drawRect(offsetX + 4, item.y - 2, width - 8, boxHeight);
            g.setColor(oldColor);
        }
    }

    /**
     * Returns 0 in this class.
     */
    public int getExtraHeight(MenuItem item) {
        return 0;
    }

    public void onInit() {
    }

    public void onEnterScreen() {
    }

    /**
     * Records showTime, which waitForResume is waiting for, and marks the current screen for
     * refresh; the auto-repeat state is reset every time.
     */
    public final void showNotify() {
        resetKeyState();
        if (this.hidden) {
            this.hidden = false;
            this.showTime = System.currentTimeMillis();
            if (this.currentScreen != null) {

                this.currentScreen.needsRefresh = true;
            }
        }
    }

    /**
     * Sets hideTime so the loop notices the hide, clears showTime so waitForResume blocks until
     * the next showNotify, cancels any scheduled sound, and pauses the race if there is one.
     */
    public final void hideNotify() {
        if (!this.hidden) {
            this.hidden = true;
            this.hideTime = System.currentTimeMillis();
            this.showTime = 0;
            this.nextTickMillis = Long.MAX_VALUE;
            SoundManager.stop();

            if (gameController != null) {
                gameController.pause();
            }

        }
    }

    public final void resetKeyState() {
        this.keyTime = 0;
        this.keyRepeating = false;
    }

    public final void run() {
        // run is entered twice, once on the caller's thread and once on the loop thread, so both
        // threads are registered.
        JJMIDlet.threads.addElement(Thread.currentThread());
        try {
            width = getWidth();
            height = getHeight();
            // When loopState becomes -1 the loop ends, sound stops and the midlet quits.
            while (this.loopState != -1) {

                switch (this.loopState) {
                    case 1:

                        if (this.display.getCurrent() != this) {
                            this.display.setCurrent(this);
                        }

                        this.loopState = 2;
                        // the loop goes on in a thread of its own
                        thread = new Thread(this);
                        thread.start();
                        return;
                    case 2:

                        // Entry step: sound level 0 (setSetting stops sound), onEnterScreen, then
                        // the menu loop with a cleared key state.
                        setSetting(0, 0);
                        onEnterScreen();
                        this.loopState = 3;
                        this.pendingKey = 0;
                        resetKeyState();
                        break;
                    case 3:

                        while (this.loopState == 3) {
                            waitForResume();
                            long frameStart;
                            // Plays sound 0 once the deadline from waitForResume has passed,
                            // unless the engine shows its HUD.
                            if ((frameStart = System.currentTimeMillis()) > this.nextTickMillis) {
                                this.nextTickMillis = Long.MAX_VALUE;
                                if (!gameController.showHud) {
                                    SoundManager.playSound(0);
                                }
                            }

                            int key = this.pendingKey;
                            this.pendingKey = 0;
                            if (key != 0) {

                                handleKey(key);
                            }
                            // Auto-repeat only runs on screens with flag 128, which loadScreenText
                            // sets. Repeats are checked once a frame, so after the first one at
                            // more than 300 ms they come about every 70 ms, not every 50 ms.
                            if (this.currentScreen != null && (this.currentScreen.flags & 128) != 0) {
                                // key auto-repeat: first repeat after 300 ms, then every 50 ms
                                if (this.keyTime > 0L) {
                                    long now = System.currentTimeMillis();
                                    if (!this.keyRepeating) {
                                        if (this.keyTime + 300L < now) {
                                            this.keyRepeating = true;
                                            this.pendingKey = this.lastKey;
                                            this.keyTime = now;
                                        }
                                    } else if (this.keyTime + 50L < now) {

                                        this.pendingKey = this.lastKey;
                                        this.keyTime = now;
                                    }
                                }
                            } else {
                                resetKeyState();
                            }

                            // requestRepaint waits for the paint, so paint time counts in elapsed:
                            // a frame that takes 20 ms then waits 50 ms, giving about 70 ms per
                            // frame.
                            requestRepaint();
                            long elapsed = System.currentTimeMillis() - frameStart;
                            Thread.yield();
                            if (elapsed < 70L) {
                                synchronized (this.sleepLock) {
                                    try {
                                        this.sleepLock.wait(70L - elapsed);
                                    } catch (InterruptedException e) {
                                    }

                                }
                            }
                        }

                        break;
                    case 4:

                        // Loading: onLoad, then the engine's background thread starts and the loop
                        // waits in state 6.
                        onLoad();
                        gameController.startBackgroundThread();
                        Thread.yield();
                        this.loopState = 6;
                        break;
                    case 5:

                        // Race loop: each pass checks for a hide and then ticks the engine until a
                        // return to the menu or an exit.
                        while (this.loopState == 5) {

                            boolean resumed = waitForResume();
                            // After a hide the engine stays paused; otherwise an exiting engine is
                            // unpaused before it ticks.
                            if (gameController.exiting && !resumed) {
                                gameController.unpause();
                            }
                            // Key -6 comes from keyPressed, which turns -7 or -8 into -6 while
                            // racing. It, or a return from being hidden, sends the loop back to
                            // the garage menu with the engine paused.
                            if (!gameController.exiting && (resumed || this.pendingKey == -6)) {
                                this.pendingKey = 0;
                                resetKeyState();
                                this.loopState = 3;
                                gameController.pause();
                                garageMenu.layout();
                                onScreenShown(garageMenu);
                                // Sound is stopped only on a key-driven return; after a hide
                                // hideNotify has already stopped it.
                                if (!resumed) {

                                    SoundManager.stop();
                                }
                                break;
                            }
                            // A true result from tick ends the race through requestExit.
                            if (gameController.tick()) {

                                requestExit(-1);
                                break;
                            }
                        }
                        break;
                    case 6:

                        // Repaints until the engine reports exiting, then unpauses it and moves to
                        // the race loop.
                        if (gameController.exiting) {

                            gameController.unpause();
                            this.loopState = 5;
                        } else {

                            Thread.yield();
                        }

                        requestRepaint();
                        break;
                    case 7:

                        // Waits until requestExit has set exitRequested, repainting each pass.
                        if (this.exitRequested) {
                            this.loopState = 3;
                        } else {

                            Thread.yield();
                        }

                        requestRepaint();
                        break;
                    default:
                        break;
                }
            }

            SoundManager.stop();
            JJMIDlet.quit(false);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Shows the main menu, sets screenState 2 and puts the loop back into menu ticking; the exit
     * flag is what releases state 7.
     */
    public void requestExit(int code) {
        this.exitRequested = true;
        onScreenShown(this.mainMenu);
        this.screenState = 2;
        this.loopState = 3;
    }

    public void handleKey(int key) {
        // The first key handled while the counter is still 0 seeds RequestSigner.counter from the
        // clock and salt from nextRandom(32).
        if (RequestSigner.counter == 0) {
            RequestSigner.counter = (int) System.currentTimeMillis();

            RequestSigner.salt = RequestSigner.nextRandom(32);
        }

        if (this.currentScreen != null) {
            // Name-entry screens, marked with flag 0x100000, hand every key to NameEntry first.
            if ((this.currentScreen.flags & 0x100000) != 0) {

                NameEntry.handleKey(key, this.currentScreen);
            }

            // The screen's own handler also gets the key unless it is a persistent name-entry
            // screen; keys -6, -5, 0, and -7 when NameEntry.canBackspace is false always get
            // through.
            if ((this.currentScreen.flags & 0x100000) == 0 || !this.currentScreen.persistent || key == -6 || key == -5 || key == 0 || key == -7 && !NameEntry.canBackspace) {

                this.currentScreen.handleKey(key);
            }
        }
    }

    public void onText(String text) {
    }

    public final void keyPressed(int key) {
        // '#' starts a four-key code that is handed to a TextTask
        if (this.collectingCode) {
            // The '#' key itself is not stored, and code keys are still handled normally below.
            this.keyBuffer.append((char) key);
            if (this.keyBuffer.length() == 4) {
                String code = this.keyBuffer.toString();
                Display.getDisplay(GameMidlet.instance).callSerially(new TextTask(this, code));
                this.keyBuffer.setLength(0);
                this.collectingCode = false;
            }
        } else if (key == KEY_POUND) {
            this.collectingCode = true;
        }

        // Key -8 is treated as -7 in both press and release.
        if (key == -8) {
            key = -7;
        }

        // While racing, keys go straight to the engine, except -7, which becomes -6 and goes
        // through the loop so the race loop can return to the garage menu.
        if (screenState == 1 && key != -7) {
            gameController.pressKey(key);
        } else {
            if (screenState == 1 && key == -7) {
                key = -6;
            }

            // Stamps the press time so the menu loop can start auto-repeat for this key.
            this.keyTime = System.currentTimeMillis();
            this.lastKey = key;
            this.pendingKey = key;
        }
    }

    public final void keyReleased(int key) {

        // Mapped the same way as in keyPressed, so the engine gets a release for the key code it
        // got on press.
        if (key == -8) {

            key = -7;
        }

        if (screenState == 1) {

            gameController.releaseKey(key);
        }

        // Any release stops auto-repeat.
        resetKeyState();
    }

    public void loadExtraTexts(DataInputStream stream) {
        texts[43] = "II";
        texts[44] = "IIII";
        texts[45] = "IIIIII";
    }

    /**
     * Record layout: three setting bytes, langIndex byte, rngState long, counter int, salt int,
     * then the player data from writePlayerData, so the fixed part is 21 bytes. Values go out
     * through writeByte and so keep only their low 8 bits.
     */
    public final void saveSettings() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(150);
            DataOutputStream out = new DataOutputStream(byteStream);

            for (int i = 0; i < settings.length; ++i) {

                out.writeByte(settings[i]);
            }

            out.writeByte(langIndex);
            out.writeLong(RequestSigner.rngState);
            out.writeInt(RequestSigner.counter);
            out.writeInt(RequestSigner.salt);
            writePlayerData(out);
            // A new or empty store gets addRecord, which in a fresh store makes record 1;
            // otherwise record 1 is overwritten. Any failure leaves the old data and is ignored.
            int recordId = 1;
            byteStream.close();

            out.close();

            byte[] data = byteStream.toByteArray();
            RecordStore store = null;

            try {
                if ((store = RecordStore.openRecordStore("op",
                        true)).getNumRecords() == 0) {
                    store.addRecord(data, 0,
                            data.length);
                } else {

                    store.setRecord(recordId, data, 0,
                            data.length);
                }
            } catch (Exception e) {
                try {

                    if (store != null) {

                        store.closeRecordStore();
                    }

                } catch (RecordStoreException closeError) {
                }
            } finally {
                try {
                    if (store != null) {

                        store.closeRecordStore();
                    }

                } catch (RecordStoreException closeError) {
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * No range check; index must be 0 to 2.
     */
    public static final int getSetting(int index) {

        return settings[index];
    }

    /**
     * Index 0 controls sound: 0 stops it, any other value sets volume value - 1. Going from muted
     * to 3, for example, sets volume 2 and plays sound 0 unless the engine shows its HUD. Other
     * indexes are only stored.
     */
    public static final void setSetting(int index, int value) {
        boolean oldMute = (settings[0] == 0);
        settings[index] = value;
        if (index == 0) {
            if (value == 0) {
                SoundManager.stop();
            } else {
                SoundManager.setVolume(value - 1);
                if ((!gameController.showHud) && oldMute) {
                    SoundManager.playSound(0);
                }
            }
        }
    }

    /**
     * The language chooser is shown only when asked for and more than one language exists;
     * otherwise the main menu flow runs.
     */
    public final void openScreen(boolean chooseLanguage, boolean hasLanguages) {

        if (chooseLanguage && hasLanguages) {

            onScreenShown(createScreen(3, null));
        } else {

            openMainMenu();
        }
    }

    /**
     * Builds the main and garage menus, then shows a yes/no screen under the main menu: its yes
     * item (action 21) turns sound on and its no item (action 20) mutes.
     */
    private void openMainMenu() {
        createScreen(4, null);
        MenuScreen screen = createScreen(12, this.mainMenu);
        onScreenShown(screen);
        this.mainMenu.layout();
    }

    /**
     * Builds a screen for the given type and stamps it with that type; types without a case give
     * null. Types 4 and 9 also store their screens in mainMenu and garageMenu.
     */
    public MenuScreen createScreen(int type, MenuScreen parent) {
        MenuScreen screen = null;
        switch (type) {
            case 0:

                screen = new MenuScreen(width, height,
                        defaultStyle, null);
                screen.anchor = Graphics.HCENTER | Graphics.TOP;

                // Base layout shared by most screens: centred items starting at half the width
                // plus 5, for example y 125 for width 240.
                screen.y = (screen.width >> 1) + 5;
                break;
            case 2: {

                (screen = new MenuScreen(width, height,
                        defaultStyle, null)).flags = 1;
                screen.anchor = Graphics.TOP | Graphics.LEFT;

                screen.backItem = new MenuItem(10, 14, parent);

                break;
            }
            case 3: {

                screen = createScreen(0, parent);

                // Each language reads two images, one from "/lp__" and one from "/lps__" plus its
                // code, each stored as a short length and then the bytes. The item's action is 25
                // plus the index, which handleAction's default branch turns back into the index; a
                // language whose images fail to load is left out.
                for (int i = 0; i < langCount; ++i) {
                    try {
                        DataInputStream flagStream;
                        byte[] flagData = new byte[(flagStream = new DataInputStream(getClass()
                                .getResourceAsStream(
                                        new StringBuffer().append("/lp__").append(languages[i]).toString()))).readShort()];
                        flagStream.readFully(flagData);
                        flagStream.close();
                        Image flagImage = Image.createImage(flagData, 0, flagData.length);
                        DataInputStream selectedStream;
                        byte[] selectedData = new byte[(selectedStream = new DataInputStream(getClass()
                                .getResourceAsStream(
                                        new StringBuffer().append("/lps__").append(languages[i]).toString()))).readShort()];
                        selectedStream.readFully(selectedData);
                        selectedStream.close();

                        Image selectedImage = Image.createImage(selectedData, 0, selectedData.length);
                        MenuItem flagItem;
                        (flagItem = screen.addItem(0, new Image[] { flagImage, selectedImage },
                                false)).action = i + 25;

                        flagItem.y = 5;
                    } catch (Exception e) {
                    }
                }

                screen.titleItem = new MenuItem(0, 0, null);
                screen.layout();
                break;
            }
            case 4: {

                this.mainMenu = new MenuScreen(width, height,
                        defaultStyle, null);
                this.mainMenu.anchor = Graphics.HCENTER | Graphics.TOP;

                this.mainMenu.y =
                        (this.mainMenu.width >> 1) + 5;
                MenuItem firstItem = new MenuItem(0,
                        4);

                this.mainMenu.addItem(firstItem, 12);
                MenuItem optionsItem = new MenuItem(0,
                        3);

                this.mainMenu.addItem(optionsItem, 7);
                MenuItem helpItem = new MenuItem(0,
                        8);

                this.mainMenu.addItem(helpItem, 14);
                MenuItem lastItem = new MenuItem(0,
                        1);

                this.mainMenu.addItem(lastItem, 79);
                this.mainMenu.layout();
                // Building the main menu always rebuilds the garage menu too.
                createScreen(9, null);

                screen = this.mainMenu;
                break;
            }
            case 5:

                (screen = createScreen(0, parent)).addItem(3,
                        texts[30], true);

                screen.titleItem = new MenuItem(0, 23);

                screen.backItem = new MenuItem(10, 24, parent);
                screen.layout();

                break;
            case 7: {

                screen = createScreen(0, parent);
                int[] vibrationLabels = { 22, 21 };

                MenuItem soundItem;
                (soundItem = new MenuItem(0,
                        new int[] { 22, 43, 44, 45 },
                        null)).extra = 18;
                soundItem.action = 8;
                soundItem.value = settings[0];
                screen.addItem(soundItem, soundItem.action);
                MenuItem vibrationItem;
                (vibrationItem = new MenuItem(0, vibrationLabels,
                        null)).extra = 19;
                vibrationItem.action = 9;
                vibrationItem.value = settings[1];
                screen.addItem(vibrationItem, vibrationItem.action);
                // The language option is added only outside the HUD mode and when more than one
                // language exists; every choice uses text 12. Flag 2 makes paint draw this screen
                // under paintLock.
                if (!gameController.showHud && langCount > 1) {
                    int[] languageLabels = new int[langCount];
                    for (int i = 0; i < langCount; ++i) {
                        languageLabels[i] = 12;
                    }

                    MenuItem languageItem;
                    (languageItem = new MenuItem(0, languageLabels, null)).extra = 11;
                    languageItem.action = 10;
                    languageItem.value = langIndex;
                    screen.addItem(languageItem, languageItem.action);
                    screen.flags |= 2;
                }
                MenuItem backItem;
                (backItem = new MenuItem(0, 14,
                        parent)).action = 11;
                screen.backItem = backItem;
                screen.layout();
                break;
            }
            case 9: {

                this.garageMenu = new MenuScreen(width, height,
                        defaultStyle, null);
                this.garageMenu.anchor = Graphics.HCENTER | Graphics.TOP;

                this.garageMenu.y =
                        (this.garageMenu.width >> 1) + 5;
                MenuItem startItem = new MenuItem(0,
                        17);

                this.garageMenu.addItem(startItem, 16);
                if (!extraItemsHidden) {
                    MenuItem extraItem = new MenuItem(0,
                            68);

                    this.garageMenu.addItem(extraItem, 17);
                }
                MenuItem optionsItem = new MenuItem(0,
                        3);

                this.garageMenu.addItem(optionsItem, 7);
                MenuItem aboutItem = new MenuItem(0,
                        7);

                this.garageMenu.addItem(aboutItem, 13);
                MenuItem exitItem = new MenuItem(0,
                        13);

                this.garageMenu.addItem(exitItem, 5);
                this.garageMenu.layout();

                screen = this.garageMenu;
                break;
            }
            case 12: {

                (screen = createScreen(0, parent)).addItem(3, texts[46], true);
                MenuItem yesItem;
                (yesItem = new MenuItem(10, 23,
                        parent)).action = 21;
                screen.titleItem = yesItem;

                screen.backItem = new MenuItem(10, 24, parent);
                screen.backItem.action = 20;
                screen.layout();
                break;
            }
            case 16:

                screen = createScreen(0, parent);
                // Lists slots 0 to 2 with actions 66 to 68; leaving uses action 64, which saves.
                for (int i = 0; i < 3; ++i) {

                    screen.addItem(new MenuItem(0, -1, getPlayerName(i)), 66 + i);
                }

                screen.backItem = new MenuItem(10, 14,
                        this.mainMenu);
                screen.backItem.action = 64;
                screen.layout();
                break;
            case 17:

                (screen = createScreen(0, parent)).addItem(2, 52, null);

                screen.titleItem = new MenuItem(10, 23, parent);
                screen.titleItem.action = 62;
                screen.backItem = new MenuItem(10, 24, parent);
                screen.layout();
                break;
            case 18: {

                screen = createScreen(0, parent);
                // Flag 0x100000 routes keys to NameEntry; NameEntry starts from the pending slot's
                // current name, and action 60 stores the result.
                screen.flags |= 0x100000;
                MenuItem inputItem;
                (inputItem = new MenuItem(2, 49, null)).style = 3;
                screen.addItem(inputItem);
                screen.addItem(3, texts[53], true);

                screen.titleItem = new MenuItem(0, 0, parent);
                screen.titleItem.action = 60;

                screen.backItem = new MenuItem(10, 14, parent);
                NameEntry.start(0, 40, getPlayerName(this.pendingSlot),
                        screen, false, 1);
                screen.layout();
                break;
            }
            case 19:

                (screen = createScreen(0, parent)).addItem(0, 15,
                        this.mainMenu).action = 58;
                screen.addItem(0, 50, null).action = 59;
                screen.addItem(0, 51, null).action = 61;
                screen.backItem = new MenuItem(0, 14,
                        null);
                screen.backItem.action = 65;
                screen.layout();
                break;
            default:
                break;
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
            // Action 4 stops the game before the main switch is reached.
            case 4:

                GameMidlet.stopGame();
                return;

        }

        MenuScreen target;
        switch (item.action) {
            case 7:
                onScreenShown(createScreen(7, parent));
                break;
            case 5:
                onScreenShown(createScreen(6, parent));
                break;
            case 13:
                loadScreenText(17, parent);
                break;
            case 14:
                loadScreenText(18, parent);
                break;
            case 20:
                setSetting(0, 0);
                break;
            case 21:
                // Turns sound on at defaultLevel, or level 2 when that is 0.
                setSetting(0, defaultLevel == 0 ? 2 : defaultLevel);
                break;
            case 8:
                setSetting(0, item.value);
                break;
            case 9:
                setSetting(1, item.value);
                break;
            case 10:
                // A language change from the options screen reloads texts and font, resets the
                // current screen and rebuilds the main and garage menus.
                if (langCount > 1) {

                    langIndex = (byte) item.value;
                    loadLanguageTexts();
                    BitmapFont.loadFont(getClass());
                    this.currentScreen.reset();
                    createScreen(4, null);
                }

                break;
            case 11:
                saveSettings();
                // A back target of type 4 shows the current mainMenu field rather than the stored
                // target, so a main menu rebuilt by a language change is the one shown.
                if ((target = (MenuScreen) item.target).type == 4) {

                    onScreenShown(this.mainMenu);
                } else {

                    onScreenShown(target);
                }
                break;
            case 16:
                // Starts a race: no menu screen, loop state 5, sound 1.
                onScreenShown(null);
                this.loopState = 5;

                SoundManager.playSound(1);

                break;
            case 19:
                openUrl(portalUrl);
                break;
            case 18:
                onScreenShown(createScreen(10, parent));
                break;
            case 77:
                onScreenShown(createScreen(21, parent));
                break;
            case 78:
                // Opens a URL signed over the points total and the current language code.
                openUrl(RequestSigner.buildSignedUrl(pointsTotal,
                        languages[langIndex]));
                break;
            case 79:
                onScreenShown(createScreen(15, parent));
                break;
            case 80:

                onScreenShown(createScreen(20, parent));
                break;
            case 81:
                openUrl(visitUrl);
                break;
            case 82:
                onScreenShown(
                        createScreen(22, null));
                break;
            case 57:
            case 65:
                onScreenShown(createScreen(16, parent));
                break;
            case 58:
                this.selectedSlot = this.pendingSlot;
                onScreenShown((MenuScreen) item.target);
                saveSettings();

                break;
            case 59:
                onScreenShown(createScreen(18, parent));
                break;
            case 61:
                onScreenShown(createScreen(17, parent));
                break;
            case 62:
                this.slotData[this.pendingSlot] = new byte[1];
                this.slotData[this.pendingSlot][0] = -1;
                break;
            case 63:
                // Action 63 saves and then falls through into 60, which stores the name again and
                // shows the slot list.
                this.playerNames[this.pendingSlot] = NameEntry.getResult();

                saveSettings();
            case 60:
                this.playerNames[this.pendingSlot] = NameEntry.getResult();
                onScreenShown(createScreen(16, parent));
                break;
            case 64:
                saveSettings();
                break;
            case 83:
                target = this.currentScreen;
                openUrl(null);
                onScreenShown(target);
                JJMIDlet.quit(false);
                break;
            default:

                // Language chooser actions 25 to 45 map to index 0 to 20, so action 27 selects
                // language 2. Texts and font are reloaded only when the index changes, and nothing
                // happens when there is only one language.
                if (item.action >= 25 && item.action <= 45) {

                    if (langCount > 1) {

                        byte previousIndex = langIndex;
                        langIndex = (byte) (item.action - 25);
                        if (previousIndex != langIndex) {

                            loadLanguageTexts();
                            BitmapFont.loadFont(getClass());
                        }
                        saveSettings();
                        openMainMenu();
                        break;
                    }
                } else if (item.action >= 66 && item.action <= 76) {
                    // Slot actions 66 to 76 become slot indexes, so 67 gives slot 1, and open that
                    // slot's actions screen.
                    this.pendingSlot = item.action - 66;
                    onScreenShown(createScreen(19, parent));
                }
        }
    }


    /**
     * Stops sound, hands the URL to the platform and then always quits the midlet, whether or not
     * the request threw.
     */
    private static void openUrl(String url) {
        SoundManager.stop();
        try {

            midlet.platformRequest(url);
        } catch (Exception e) {
        }

        JJMIDlet.quit(false);
    }

    public void setPausedState(boolean paused) {
        this.screenState = 2;
    }

    public void onScreenShown(MenuScreen screen) {
    }

    /**
     * Returns true only on the first call after a hide. It then polls every 100 ms until
     * showNotify sets showTime; in screenState 2 without HUD it schedules sound 0 for one second
     * after showing, so a show at time T plays it on the first menu frame after T + 1000.
     */
    public boolean waitForResume() {
        if (this.hideTime > 0L) {

            this.hideTime = 0L;

            while (this.showTime <= 0L) {
                synchronized (this.sleepLock) {
                    try {
                        this.sleepLock.wait(100L);
                    } catch (InterruptedException e) {
                    }
                }

            }
            if (screenState == 2 && !gameController.showHud) {
                nextTickMillis = showTime + 1000L;
            }

            return true;
        }

        return false;
    }

    /**
     * Reads a short count and then that many UTF strings; a negative count throws.
     */
    private static String[] readStringArray(DataInputStream stream) throws IOException {
        String[] strings = new String[stream.readShort()];

        for (int i = 0; i < strings.length; ++i) {
            strings[i] = stream.readUTF();
        }

        return strings;
    }

    /**
     * Loads section 0 of "/text__" plus the language code plus ".txt" into texts. On any failure
     * it retries once with language 0; if that also fails, texts stays null.
     */
    public static final synchronized void loadLanguageTexts() {
        try {

            DataInputStream stream = new DataInputStream(instance
                    .getClass()
                    .getResourceAsStream(
                            new StringBuffer().append("/text__").append(languages[langIndex]).append(".txt").toString()));
            texts = null;
            texts = readStringArray(stream);
            instance.loadExtraTexts(stream);
            stream.close();
            texts[43] = "II";
            texts[44] = "IIII";
            texts[45] = "IIIIII";
        } catch (Exception e) {

            if (langIndex != 0) {
                langIndex = 0;
                loadLanguageTexts();
            }
        }
    }

    /**
     * /lang holds a string array of language codes followed by UTF key/value pairs. The pair loop
     * only ends when a read throws at the end of the stream, so the result is always returned from
     * the catch: true when more than one language is usable.
     */
    public final boolean initLanguages() {
        DataInputStream stream = new DataInputStream(getClass()
                .getResourceAsStream("/lang"));

        try {
            languages = readStringArray(stream);
            langCount = 0;

            // keep only the languages whose text file exists
            for (int i = 0; i < languages.length; ++i) {
                try {
                    DataInputStream textStream = new DataInputStream(getClass()
                            .getResourceAsStream(
                                    new StringBuffer().append("/text__").append(languages[i]).append(".txt").toString()));
                    // getResourceAsStream gives null for a missing file, so close throws and the
                    // language is dropped.
                    textStream.close();
                    System.gc();
                } catch (Exception e) {
                    languages[i] = null;
                    continue;
                }
                // Compacts the array in place: with en, de and fr where de has no text file,
                // languages becomes en, fr, fr and langCount 2.
                languages[langCount++] = languages[i];
            }

            // key/value pairs follow until the end of the stream
            while (true) {
                String key = stream.readUTF();
                String value = stream.readUTF();
                if ("portalURL".equals(key)) {
                    portalUrl = resolveUrl(value);
                }

                if ("visitURL".equals(key)) {
                    visitUrl = resolveUrl(value);
                }

                if ("communityURL".equals(key)) {
                    RequestSigner.urlPrefix = resolveUrl(value);
                }

                if ("demo".equals(key)) {
                    demoEnabled = true;
                }
            }

        } catch (Exception e) {
            // langIndex defaults to 0 unless loadSettings or an earlier call already set it.
            if (langIndex < 0) {
                langIndex = 0;
            }

            if (langCount > 1) {

                return true;
            } else {

                return false;
            }
        } finally {
            try {
                stream.close();
            } catch (Exception closeError) {
            }
        }
    }

    /**
     * Section 0 is the text array; each later section is a short line count followed by UTF
     * strings, skipped here by their two-byte length prefix. Action 13 shows section 17 and action
     * 14 shows section 18, which also gets the demo line and a version line.
     */
    public final void loadScreenText(int section, MenuScreen parent) {
        try {

            DataInputStream stream = new DataInputStream(getClass()
                    .getResourceAsStream(
                            new StringBuffer().append("/text__").append(languages[langIndex]).append(".txt").toString()));

            MenuScreen textScreen = createScreen(2, parent);
            textScreen.flags |= 0x80;

            // skip the sections before the wanted one
            for (int i = 0; i < section; ++i) {

                short lineCount = stream.readShort();

                for (int j = 0; j < lineCount; ++j) {

                    stream.skipBytes(stream.readShort());
                }
            }

            short lineCount = stream.readShort();

            if (demoEnabled && section == 18) {

                textScreen.addItem(3, TrickMapScreen.dialogStrings[2], false);
            }

            for (int i = 0; i < lineCount; ++i) {

                textScreen.addItem(3, stream.readUTF(), true);
            }

            if (section == 18) {

                textScreen.addItem(2, -1, "");
                textScreen.addItem(2, -1,
                        new StringBuffer().append(texts[25]).append(": ").append(midlet.getAppProperty("MIDlet-Version")).toString());
            }
            stream.close();
            textScreen.layout();
            onScreenShown(textScreen);
        } catch (Exception e) {
        }
    }

    /**
     * Returns true when no saved record could be read; a store that fails to open or read is
     * deleted. In that case stream is null, the first read throws, and settings keep their
     * defaults; a record that ends early keeps the values read before that point.
     */
    public final boolean loadSettings() {
        boolean isNew = true;

        DataInputStream stream = null;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("op", false);
            stream = new DataInputStream(
                    new ByteArrayInputStream(store.getRecord(1)));

            isNew = false;
        } catch (Exception e) {
            if (store != null) {
                try {

                    store.closeRecordStore();
                } catch (RecordStoreException closeError) {
                }
            }

            try {

                RecordStore.deleteRecordStore("op");

            } catch (RecordStoreException deleteError) {
            }
        } finally {
            if (store != null) {
                try {

                    store.closeRecordStore();
                } catch (RecordStoreException closeError) {
                }
            }

        }

        try {
            for (int i = 0; i < settings.length; ++i) {

                settings[i] = stream.readByte();
            }

            langIndex = stream.readByte();
            RequestSigner.rngState = stream.readLong();
            RequestSigner.counter = stream.readInt();
            RequestSigner.salt = stream.readInt();
            readPlayerData(stream);
        } catch (Exception e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException closeError) {
                }
            }

        }

        return isNew;
    }

    /**
     * Mirror of writePlayerData: selected slot byte, three UTF names, then three
     * short-length-prefixed byte arrays, where length 0 gives an empty array.
     */
    private void readPlayerData(DataInputStream stream) throws IOException {
        this.selectedSlot = stream.readByte();
        int slot = 0;

        for (slot = 0; slot < 3; ++slot) {

            this.playerNames[slot] = stream.readUTF();
        }

        slot = 0;

        do {
            if (slot >= 3) {

                return;
            }

            byte[] data = new byte[stream.readShort()];
            if (data.length > 0) {

                stream.readFully(data);
            }

            this.slotData[slot] = data;
            slot++;
        } while (true);
    }

    /**
     * Writes the selected slot, then the three names (null or empty as ""), then the three slot
     * arrays with short lengths; a null slot is written as the single byte -1.
     */
    private void writePlayerData(DataOutputStream stream) throws IOException {
        stream.writeByte(this.selectedSlot);
        int slot = 0;

        do {
            if (slot < 3) {
                String name;
                if ((name = this.playerNames[slot]) != null
                        && name.length() > 0) {

                    stream.writeUTF(name);
                } else {

                    stream.writeUTF("");
                }
            } else {
                slot = 0;

                do {
                    if (slot < 3) {
                        byte[] data;
                        if ((data = this.slotData[slot]) == null) {

                            data = new byte[1];
                            data[0] = -1;
                        }

                        stream.writeShort(data.length);
                        stream.write(data);
                        ++slot;
                    } else {

                        return;
                    }
                } while (true);
            }
            ++slot;
        } while (true);
    }

    /**
     * Slots 0 to 2 without a name get "RACER" plus slot number plus one, for example RACER2 for
     * slot 1, stored back so the next save keeps it; slots 3 and above return fixed built-in
     * names.
     */
    public final String getPlayerName(int slot) {

        if (slot >= 3) {

            if (slot == 3) {
                return "Greg";
            } else {

                return "Cindy";
            }
        } else {

            String name;
            if ((name = this.playerNames[slot]) == null || name.length() == 0) {

                name = new StringBuffer().append(playerNamePrefix).append(slot + 1).toString();
                this.playerNames[slot] = name;
            }

            return name;
        }
    }

    public void onLoad() {

    }

    /**
     * serviceRepaints blocks until paint has run, so each loop frame includes its own paint.
     */
    public final void requestRepaint() {
        painting = false;
        repaint();
        serviceRepaints();
    }

    // "jad:" values name a JAD property, optionally followed by "|" and a prefix for a wrapped url
    private static String resolveUrl(String value) {
        // Values not starting with "jad:" are used as they are.
        if (!value.startsWith("jad:")) {
            return value;
        }
        String spec;
        int separator;
        // With a non-blank part after the last '|', the part before it names a JAD property and
        // the part after is a prefix: "jad:Name|pre" gives "pre&url=" plus the encoded property
        // value. The raw property is used if the result is longer than 128 characters, and null is
        // returned if the property is missing.
        if ((separator = (spec = value.substring(4)).lastIndexOf('|')) != -1
                && spec.substring(separator + 1).trim().length() != 0) {
            String propertyName = spec.substring(0, separator);
            String prefix = spec.substring(separator + 1);
            String property;
            if ((property = GameMidlet.instance.getAppProperty(propertyName)) == null) {
                return null;
            }
            String wrapped;
            if ((wrapped = new StringBuffer().append(prefix).append("&url=").append(urlEncode(property)).toString()).length() > 128) {
                return property;
            }
            return wrapped;
        }
        // With no '|' or a blank prefix, the spec up to any '|' is just a property name, so
        // "jad:Name|" reads property Name.
        String propertyName = separator == -1 ? spec : spec.substring(0, separator);
        return GameMidlet.instance.getAppProperty(propertyName);
    }

    /**
     * Letters, digits, '-', '_' and '.' are kept as they are, space becomes '+', and every other
     * character becomes '%' plus its code in uppercase hex, so '/' gives %2F and ':' gives %3A.
     */
    private static String urlEncode(String text) {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);

            if (ch == ' ') {
                buffer.append("+");
            } else if ((ch < '0' || ch > '9')
                    && (ch < 'A' || ch > 'Z')
                    && (ch < 'a' || ch > 'z')) {
                if (ch != '-' && ch != '_' && ch != '.') {
                    buffer.append("%");
                    buffer.append(Integer.toHexString(ch).toUpperCase());
                } else {
                    buffer.append(ch);
                }
            } else {

                buffer.append(ch);
            }
        }

        return buffer.toString();
    }

}
