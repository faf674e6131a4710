import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Runs a race: loads a career section's track and racers, steps one frame per tick and paints
 * the track, the racers and the HUD.
 */
public final class RaceEngine implements Runnable {
    public static RaceEngine instance;

    public static int screenWidth;
    public static int screenHeight;
    public static Graphics screenGraphics;
    public static boolean vibrating;
    public static boolean gameOver;
    // bump response: sideways rate is delta * 10 / divisor
    public static int turnDivisor = 64;
    public static int bumpSpeed = 64;
    /**
     * Seeded from the clock when the class loads, so each run differs.
     */
    private static long randomSeed = System.currentTimeMillis();

    // frames of the 3-2-1 count before the start, and of the run-out after the finish
    private static final int COUNT_FRAMES = 42;
    private static final int END_FRAMES = 30;
    /**
     * Frames aim at 70 ms, so the 42-frame count lasts about 2.9 s and the 30-frame run-out about
     * 2.1 s.
     */
    private static final int FRAME_MILLIS = 70;

    public Track track;
    public RaceCar player;
    public RaceCar rival;
    public RaceCar[] cars;

    // The camera keeps the player cameraZoom >> 8 pixels from the screen's left edge, easing it
    // toward cameraZoomTarget.
    public int cameraX;
    public int cameraY;
    public int cameraZoom;
    public int cameraZoomTarget;
    public int horizonHeight;
    public int cameraPitch;
    public int cameraPan;

    // key bits RaceCar reads: 4 and 2 steer, 8 brakes, 1 turbo, 0x10 nitro
    public int keyMask;
    public int nitroLevel;
    public int idleFrames;
    // keys steer only while this is below 0; it counts the start down
    public int inputDelay;
    public boolean introRunning;
    public boolean followingPlayer = true;

    // career: per section {qualifying place, racers}; the layer ids of all tracks
    public byte[][] sections;
    public byte[] layerIds;
    public int sectionIndex;
    public int qualifyingPlace;
    public int racerSlots;
    public int leaderTarget;
    public int bonusCounter;
    public int segmentOffset;
    public boolean freeRun;
    public Sprite shadowSprite;

    // set while the race loads into its start and after the finish: run() does not pause then
    public volatile boolean exiting;
    // a race is loaded: the menus then play no menu music and offer no language change
    public boolean showHud;
    public boolean paused;
    private volatile boolean loaded;

    // the profile the race started from, and its result
    public int openedSection;
    public int points;
    public int place;
    public boolean qualified;
    public String[] resultNames;

    private int endFrames;
    private boolean wasVibrating;
    private int pendingAction;
    // per racer: over the finish line
    private boolean[] over;
    private long frameStart;

    public RaceEngine() {
        instance = this;
    }

    // ---- loading ----

    /** Loads the race of sectionIndex in a thread of its own; exiting is set once it is ready. */
    public void startBackgroundThread() {
        // Until load ends, loaded stays false and keeps paint on the loading text.
        exiting = false;
        loaded = false;
        new Thread(this).start();
    }

    public void run() {
        JJMIDlet.threads.addElement(Thread.currentThread());
        try {
            load();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private DataInputStream open(String name) {
        return new DataInputStream(getClass().getResourceAsStream(name));
    }

    private void load() throws IOException {
        SoundManager.stop();
        screenWidth = MainCanvas.width;
        screenHeight = MainCanvas.height;
        DataInputStream in;
        // Templates are read once; releaseResources flushes the pool but keeps them.
        if (Sprite.templates == null) {
            in = open("/spr");
            Sprite.loadTemplates(in);
            in.close();
        }
        // /career: section count, the layer ids, then {qualifying place, racers} per section
        in = open("/career");
        // The counts are signed bytes, so there are at most 127 sections and 127 layer ids.
        sections = new byte[in.readByte()][2];
        layerIds = new byte[in.readByte()];
        in.readFully(layerIds);
        for (int i = 0; i < sections.length; i++) {
            in.readFully(sections[i]);
        }
        in.close();
        // A section past the career's end falls back to the last one.
        if (sectionIndex >= sections.length) {
            sectionIndex = sections.length - 1;
        }
        qualifyingPlace = sections[sectionIndex][0];
        racerSlots = sections[sectionIndex][1];

        track = new Track();
        in = open(new StringBuffer("/t").append(sectionIndex).toString());
        track.load(in, layerIds, (byte) 0, (short) 0);
        in.close();
        track.loadSection(0);
        track.layout(1);
        track.reset();
        // the main layer is tiled on to the finish: a car far ahead of the camera reads its real cells
        track.mainLayer.initMap(0, 0, track.endX / track.layerWidth + 1, 1);

        // The player takes the middle grid slot; the others are opponents (templates 1, 2, ...).
        // Each car has a shadow (template 4) drawn under it.
        Sprite.preload(4);
        cars = new RaceCar[racerSlots];
        for (int i = 0; i < racerSlots; i++) {
            RaceCar car = new RaceCar(i, false, 0, 0, new Sprite(Sprite.templates[4]));
            car.racerIndex = i;
            car.flags = 16;
            car.active = true;
            car.applyTrackSettings(track);
            // Racers 0 and 1 swap grid slots: slot 0 holds racer 1, and slot 1 holds the player.
            car.initRace(track, 0, i == 0 ? 1 : (i == 1 ? 0 : i), 16, 12, 4);
            // The cars are held until go clears this at the end of the count.
            car.finished = true;
            cars[i] = car;
        }
        player = cars[0];
        rival = cars[1];
        keyMask = 0;
        nitroLevel = 60;
        idleFrames = 0;
        inputDelay = COUNT_FRAMES;
        introRunning = true;
        endFrames = 0;
        over = new boolean[racerSlots];
        place = 0;
        qualified = false;
        gameOver = false;
        // 14080 >> 8 keeps the player 55 pixels from the left edge. Target and value are equal, so
        // nothing eases at the start.
        cameraZoom = cameraZoomTarget = 14080;
        // Centres the main layer vertically on screen.
        cameraY = (track.mainLayer.pixelHeight - screenHeight) / 2;
        horizonHeight = track.mainLayer.anchorY;
        // The camera and sprite list are ready before loaded is set, so the first painted frame is
        // complete.
        moveCamera();
        collect();
        showHud = true;
        loaded = true;
        // Set last: once exiting is seen, loaded and the whole race are in place.
        exiting = true;
        SoundManager.playSound(1);
    }

    /** Frees the track, the racers and their images; the result stays for the result screen. */
    public synchronized void releaseResources() {
        // Cleared first, so any paint after this (under the same lock) draws only the loading text
        // and never reads the null track.
        loaded = false;
        if (track != null) {
            track.unload();
        }
        track = null;
        cars = null;
        player = null;
        rival = null;
        // The next race's path nodes start at the front of pathData again.
        AiPath.currentPaths = Track.emptyPaths;
        AiPath.pathTop = 0;
        if (Sprite.templates != null) {
            Sprite.flushPool();
        }
        // Slot 5 holds the track's tiles.
        GameMidlet.images[5] = null;
        GameMidlet.imageFlags[5] = 0;
        TileMap.tilesImage = null;
        TileMap.buffer = null;
        TileMap.bufferGraphics = null;
        exiting = false;
        showHud = false;
    }

    // ---- the frame ----

    /** Runs one frame and paints it; true once the race is over. */
    public boolean tick() {
        if (paused) {
            // Any tick lifts a pause.
            unpause();
        }
        frameStart = System.currentTimeMillis();
        // counts on to -10 so the start banner stays a moment
        if (inputDelay > -10) {
            // Runs from 42 down to -10. go fires at 0, and the start banner shows until -10.
            inputDelay--;
        }
        if (introRunning && inputDelay == 0) {
            go();
        }
        if (endFrames > 0) {
            // Keys are dropped for the run-out.
            keyMask = 0;
        }
        // The player's update refills pendingAction. The hit sound plays only when the last frame
        // had no cue.
        int lastAction = pendingAction;
        pendingAction = 0;
        player.updatePlayer(this, track, 0);
        if (pendingAction == 1 && lastAction == 0) {
            SoundManager.playSound(2);
        }
        for (int i = 1; i < cars.length; i++) {
            cars[i].updateOpponent(this, track, 0, true, player, true);
        }
        if (!introRunning) {
            // Triggers and the finish count only after the start.
            track.checkTriggers(player.posX, player.posY, (short) 1);
            checkFinish();
        }
        moveCamera();
        collect();
        // Vibrates for 150 ms only as vibrating switches on, and only with setting 1 on.
        if (vibrating && !wasVibrating && MainCanvas.getSetting(1) != 0) {
            Display.getDisplay(GameMidlet.instance).vibrate(150);
        }
        wasVibrating = vibrating;
        MainCanvas.instance.requestRepaint();
        // Sleeps for the rest of the 70 ms; a slower frame runs on at once.
        long wait = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
        // True on exactly one frame: the one that takes the run-out from 1 to 0.
        return endFrames > 0 && --endFrames == 0;
    }

    // the start: the cars are let go and the opponents aim at their road speed
    private void go() {
        introRunning = false;
        for (int i = 0; i < cars.length; i++) {
            RaceCar car = cars[i];
            car.finished = false;
            car.accelRate = car.acceleration;
            if (i > 0) {
                car.targetSpeed = track.speedTable[0];
            }
        }
        // Cleared after the start, so run() may pause the race again.
        exiting = false;
    }

    // Marks the racers over the line; once the frame's crossings are all in, the player's fixes
    // the place and the run-out starts.
    private void checkFinish() {
        boolean playerOver = false;
        for (int i = 0; i < cars.length; i++) {
            RaceCar car = cars[i];
            // Each racer is marked once, and every crossing in this frame counts before the
            // player's place is fixed.
            if (!over[i] && car.posX >= track.endX) {
                over[i] = true;
                playerOver |= car == player;
            }
        }
        if (playerOver) {
            finish();
        }
    }

    private void finish() {
        // the place is the player's row in the list: over the line first, then how far they got
        place = currentPlace();
        resultNames = new String[cars.length];
        for (int i = 0; i < cars.length; i++) {
            int p = 1;
            for (int k = 0; k < cars.length; k++) {
                // Ties go to the lower index, so each racer gets its own place from 1 to n and
                // resultNames is filled with no gap.
                if (k != i && ahead(k, i)) {
                    p++;
                }
            }
            // The player's name comes from selectedSlot, and opponent i's from slot 2 + i.
            resultNames[p - 1] = MainCanvas.instance.getPlayerName(i == 0 ? MainCanvas.instance.selectedSlot : 2 + i);
        }
        qualified = place <= qualifyingPlace;
        // 10 points per racer not ahead: of 4 racers, first place gives 40 and last gives 10.
        points += (cars.length - place + 1) * 10;
        // Opens the next section only if there is one and it is not open yet.
        if (qualified && sectionIndex < sections.length - 1 && openedSection <= sectionIndex) {
            openedSection = sectionIndex + 1;
        }
        exiting = true;
        gameOver = true;
        endFrames = END_FRAMES;
    }

    // racer a is ahead of racer b: over the line first, or further along (the lower index on a tie)
    private boolean ahead(int a, int b) {
        if (over[a] != over[b]) {
            return over[a];
        }
        return cars[a].fixedX > cars[b].fixedX || cars[a].fixedX == cars[b].fixedX && a < b;
    }

    private void moveCamera() {
        // Eases by an eighth of the remaining gap per frame.
        cameraZoom += (cameraZoomTarget - cameraZoom) >> 3;
        cameraX = player.posX - (cameraZoom >> 8);
        track.scrollTo(cameraX, cameraY);
    }

    // the frame's sprite list: scenery, then the racers and their side parts, sorted by y
    private void collect() {
        track.collectSprites(screenWidth);
        for (int i = 0; i < cars.length; i++) {
            RaceCar car = cars[i];
            Track.addSprite(car);
            // The right part goes in with the left one, depending on the left one's visibility.
            if (car.leftSprite != null && car.leftSprite.visible) {
                Track.addSprite(car.leftSprite);
                Track.addSprite(car.rightSprite);
            }
        }
        Track.sortSprites();
    }

    /** The player's place: 1 plus the racers ahead. */
    public int currentPlace() {
        int p = 1;
        for (int i = 1; i < cars.length; i++) {
            if (ahead(i, 0)) {
                p++;
            }
        }
        return p;
    }

    // ---- paint ----

    public synchronized void paint() {
        Graphics g = screenGraphics;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // While loading or after release, only the loading text is drawn.
        if (!loaded) {
            BitmapFont.drawString(0, MainCanvas.texts[2], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        track.draw();
        g.setClip(0, 0, screenWidth, screenHeight);
        // HUD: place, progress bar, nitro bar
        int length = track.endX - track.startX;
        int done = player.posX - track.startX;
        // Held at the full length so the bar does not grow past its frame after the finish.
        if (done > length) {
            done = length;
        }
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, 14);
        BitmapFont.drawString(0, new StringBuffer().append(currentPlace()).append('/').append(cars.length).toString(), 2, 2, Graphics.LEFT | Graphics.TOP);
        int barX = 40;
        int barW = screenWidth - barX - 50;
        g.setColor(0x808080);
        g.drawRect(barX, 3, barW, 7);
        g.setColor(0xFFFFFF);
        // With barW 150 and half the track done, the fill is 149 * 1/2 = 74 pixels.
        g.fillRect(barX + 1, 4, (barW - 1) * done / length, 6);
        g.setColor(0x808080);
        g.drawRect(screenWidth - 44, 3, 41, 7);
        g.setColor(0x20A0FF);
        // Full nitro (60) fills 40 pixels.
        g.fillRect(screenWidth - 43, 4, 40 * nitroLevel / 60, 6);
        String banner = null;
        if (introRunning) {
            // Gives 3, 2, 1: an inputDelay of 42 shows 3, 28 shows 2, and 14 or below shows 1.
            banner = Integer.toString((inputDelay - 1) * 3 / COUNT_FRAMES + 1);
        } else if (inputDelay > -10) {
            // Text 77 shows for the ten frames after the start, and text 78 through the run-out.
            banner = MainCanvas.texts[77];
        } else if (endFrames > 0) {
            banner = MainCanvas.texts[78];
        }
        if (banner != null) {
            BitmapFont.drawString(0, banner, screenWidth >> 1, screenHeight >> 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws the car's replay marks (the last positions it drove over rough ground) in the colour
     * Track.draw sets for them, the track's property 11.
     */
    public void drawRacers(RaceCar car, int screenY) {
        Graphics g = GameMidlet.graphics;
        short[] marks = car.replayBuffer;
        for (int i = 0; i < marks.length; i += 3) {
            // Entries are x, y and kind. Only marks of the track's dirt kind are drawn, an x of
            // -1000 marks an empty entry, and the top bit of x is masked off.
            if (marks[i + 2] == track.dirtMark && marks[i] != -1000) {
                g.fillRect((marks[i] & 0x7FFF) - track.viewX - 20, marks[i + 1] + screenY, 2, 2);
            }
        }
    }

    public void drawAt(Sprite sprite, int lift) {
        sprite.draw(-track.viewX, track.mainLayer.anchorY - track.viewY + lift);
    }

    // ---- input and state ----

    public void pressKey(int keyCode) {
        if (endFrames == 0) {
            // Presses during the run-out are ignored; releases always clear.
            keyMask |= keyBit(keyCode);
        }
    }

    public void releaseKey(int keyCode) {
        keyMask &= ~keyBit(keyCode);
    }

    // up and down steer, left brakes, right is turbo, fire is nitro
    private static int keyBit(int keyCode) {
        int action = 0;
        try {
            action = MainCanvas.instance.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case javax.microedition.lcdui.Canvas.UP:
                return 4;
            case javax.microedition.lcdui.Canvas.DOWN:
                return 2;
            case javax.microedition.lcdui.Canvas.LEFT:
                return 8;
            case javax.microedition.lcdui.Canvas.RIGHT:
                return 1;
            case javax.microedition.lcdui.Canvas.FIRE:
                return 0x10;
        }
        return 0;
    }

    /** Stops for a menu or a hidden screen: held keys and vibration are dropped. */
    public void pause() {
        paused = true;
        keyMask = 0;
        vibrating = false;
        wasVibrating = false;
    }

    public void unpause() {
        paused = false;
    }

    // The frame's effect cue (1 a hit, 0 none): tick plays the hit sound on a hit's first frame.
    public void setPendingAction(int action) {
        pendingAction = action;
    }

    // Asked for by Track's end-of-track transition, which these tracks do not use.
    public void setFade(int frames, int color, boolean out) {
    }

    // The sound bank holds music only (0 menu, 1 race), so there is no engine tone to set.
    public void updateEngineSound(int pitch, int volume, boolean loop) {
    }

    /** True when (x, y) is in the slipstream of car: up to 120 pixels behind it, near its line. */
    public boolean inSlipstream(RaceCar car, int x, int y) {
        int dx = car.posX - x;
        return dx > 0 && dx < 120 && Math.abs(car.posY - y) < 12;
    }

    /** The rival becomes the nearest opponent ahead of the player, or the one just behind. */
    public void checkRivalPass() {
        int best = Integer.MAX_VALUE;
        for (int i = 1; i < cars.length; i++) {
            int gap = cars[i].posX - player.posX;
            // cars ahead rank by their lead, then cars behind by how far back they are
            int rank = gap >= 0 ? gap : 0x40000000 - gap;
            if (rank < best) {
                best = rank;
                rival = cars[i];
            }
        }
    }

    // ---- statics the track and cars call ----

    /** Reads a short count, then that many shorts. */
    public static short[] readShorts(DataInputStream in) throws IOException {
        // The count is a signed short; a negative count throws.
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    /** A registered copy of template id, playing anim (none when below 0). */
    public static Sprite spawnSpriteAt(int id, boolean visible, int anim) {
        Sprite s = new Sprite(Sprite.templates[id]);
        Sprite.register(s.handle);
        s.visible = visible;
        if (anim >= 0) {
            s.setAnim(anim);
        }
        return s;
    }

    /** Runs a trigger's script: 1 refills the nitro. */
    public static void triggerScript(int id, int y, int kind) {
        if (id == 1) {
            instance.nitroLevel = 60;
        }
    }

    /** bits random bits (a non-negative int for bits below 32). */
    public static int nextRandom(int bits) {
        // The 48-bit linear congruential step of java.util.Random. The result is the top bits of
        // the state, so bits must be 1 to 32, and at 32 the int can be negative.
        randomSeed = (randomSeed * 0x5DEECE66DL + 0xBL) & 0xFFFFFFFFFFFFL;
        return (int) (randomSeed >>> (48 - bits));
    }
}
