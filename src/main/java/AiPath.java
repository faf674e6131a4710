import java.io.DataInputStream;
import java.io.IOException;

/**
 * A node of the opponents' path: an x the car drives to, the y it aims for there, and the nodes
 * it may go on to, kept as indices in the shared pathData buffer.
 */
public final class AiPath {
    // the nodes of the section being raced; Track.layout and reset set them
    public static AiPath[] currentPaths = new AiPath[0];
    // branch buffer shared by all sections, filled from pathTop on
    public static short[] pathData;
    /**
     * Next free slot of pathData. releaseResources sets it back to 0, so each race's nodes fill
     * the buffer from the start.
     */
    public static int pathTop;

    public int pos;
    public int targetY;
    public int branchStart;
    public int branchCount;

    /**
     * Reads x, y and the branch count, then that many node indices into pathData. A node with no
     * branches ends the lap.
     */
    public final void read(DataInputStream in) throws IOException {
        pos = in.readShort();
        targetY = in.readShort();
        branchCount = in.readByte();
        // This node's branches start at the current top. pathData needs room for branchCount more
        // entries, or the write runs past its end.
        branchStart = pathTop;
        for (int i = 0; i < branchCount; i++) {
            pathData[pathTop++] = in.readShort();
        }
    }

    /** Moves every current node d pixels along the track (one lap on). */
    public static void shift(int d) {
        for (int i = 0; i < currentPaths.length; i++) {
            currentPaths[i].pos += d;
        }
    }
}
