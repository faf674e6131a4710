import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A drawable object of the race: a copy of a template (its frames, size and animations) at a
 * track position. The handle is the template id; registered handles keep their frames loaded.
 */
public class Sprite {
    /**
     * Indexed by handle: loadTemplates gives each template its own index as handle.
     */
    public static Sprite[] templates;
    // registrations per template handle
    private static int[] useCount;

    public int posX;
    public int posY;
    public int flags;
    public boolean visible;
    public boolean active;
    public boolean animated;
    public int animFrame;
    public int state = -1;
    public int altitude;
    public int heightFixed;
    public int heightSpeed;
    public int effectType;
    public int racerIndex;
    public int priority;
    public int handle;
    public int initialAnim = -1;
    // plays of an animation before it stops; 0 loops for ever
    public int repeat;

    // first image slot of the template's frames in GameMidlet.images
    private int slot;
    private int width;
    private int height;
    // frame offsets (from slot) per animation
    private byte[][] anims;
    private int anim;
    private int plays;

    public Sprite() {
    }

    public Sprite(Sprite template) {
        copy(template);
    }

    /**
     * Only the array reference is copied, so every copy shares the template's animation tables.
     */
    private void copy(Sprite t) {
        handle = t.handle;
        slot = t.slot;
        width = t.width;
        height = t.height;
        anims = t.anims;
        repeat = t.repeat;
        flags = t.flags;
        visible = true;
    }

    /**
     * Reads the templates: a count, then per template its image slot, width, height, repeat and
     * animations (a frame count and the frame offsets each).
     */
    public static void loadTemplates(DataInputStream in) throws IOException {
        // A signed byte: the count must be 0 to 127, or the array allocation throws.
        int n = in.readByte();
        templates = new Sprite[n];
        useCount = new int[n];
        for (int i = 0; i < n; i++) {
            Sprite t = new Sprite();
            t.handle = i;
            // The slot, size, repeat and frame counts are signed bytes too, so each is -128 to
            // 127.
            t.slot = in.readByte();
            t.width = in.readByte();
            t.height = in.readByte();
            t.repeat = in.readByte();
            t.anims = new byte[in.readByte()][];
            for (int a = 0; a < t.anims.length; a++) {
                t.anims[a] = new byte[in.readByte()];
                in.readFully(t.anims[a]);
            }
            templates[i] = t;
        }
    }

    /** Loads the frames of template type (resource /s<type>) unless they are loaded. */
    public static void preload(int type) {
        // Only the first frame slot is checked; if it holds an image, the whole template counts as
        // loaded.
        int s = templates[type].slot;
        if (GameMidlet.images[s] != null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(Sprite.class.getResourceAsStream(new StringBuffer("/s").append(type).toString()));
            GameMidlet.loadFrames(in, GameMidlet.images, GameMidlet.imageFlags, s, 0, false);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void register(int handle) {
        // Counting comes first; preload then loads the frames only when the first slot is empty.
        useCount[handle]++;
        preload(handle);
    }

    public static void unregister(int handle) {
        // This does not free frames; only flushPool does that, for every template at 0 or below.
        useCount[handle]--;
    }

    /** Drops the frames of every template that no registered sprite uses. */
    public static void flushPool() {
        for (int i = 0; i < templates.length; i++) {
            if (useCount[i] <= 0) {
                int s = templates[i].slot;
                // imageFlags at the first slot is used as the template's frame count. Resetting it
                // to 0 and nulling the images lets preload load them again later.
                int n = GameMidlet.imageFlags[s];
                for (int k = 0; k < n; k++) {
                    GameMidlet.images[s + k] = null;
                }
                GameMidlet.imageFlags[s] = 0;
            }
        }
    }

    /** Reads a placed sprite: template, x, y, flags, initial animation and repeat. */
    public void load(DataInputStream in) throws IOException {
        // The template's flags and repeat are overwritten with the placed sprite's own values.
        copy(templates[in.readByte()]);
        posX = in.readShort();
        posY = in.readShort();
        flags = in.readByte();
        initialAnim = in.readByte();
        repeat = in.readByte();
    }

    /** Starts animation a from its first frame; an id the template lacks plays animation 0. */
    public void setAnim(int a) {
        anim = a >= 0 && a < anims.length ? a : 0;
        animFrame = 0;
        plays = 0;
        animated = true;
    }

    public void setState(int s) {
        state = s;
        setAnim(s);
    }

    /**
     * Steps the animation; once it has played repeat times it stops on its last frame and the
     * state becomes -1.
     */
    public void update() {
        if (!animated) {
            return;
        }
        // Example: with 3 frames and repeat 2, the animation stops after the second pass.
        if (++animFrame >= anims[anim].length) {
            if (repeat > 0 && ++plays >= repeat) {
                // Steps back so animFrame stays on the last valid frame (index 2 for 3 frames).
                animFrame--;
                animated = false;
                state = -1;
            } else {
                animFrame = 0;
            }
        }
    }

    /** Draws the current frame centred on the position, offset by (x, y). */
    public void draw(int x, int y) {
        if (!visible) {
            return;
        }
        // The frame's image index is the template slot plus this frame's offset.
        Image image = GameMidlet.images[slot + anims[anim][animFrame]];
        if (image != null) {
            GameMidlet.graphics.drawImage(image, x + posX, y + posY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public boolean hitTest(int x, int y) {
        // Uses strict half extents. A width of 10 gives 5, so a hit needs dx between -4 and 4.
        return Math.abs(x - posX) < width >> 1 && Math.abs(y - posY) < height >> 1;
    }

    public boolean overlaps(Sprite other) {
        // Compares against half the summed sizes. Widths 10 and 6 must be under 8 apart.
        return Math.abs(other.posX - posX) < (width + other.width) >> 1 && Math.abs(other.posY - posY) < (height + other.height) >> 1;
    }
}
