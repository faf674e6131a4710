import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules RaceCar, Track and TileMap rest on, tried on the first section's race as the game
 * loads it, held in the garage menu so that only the test moves it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceRulesTest {
    static RaceEngine e;
    static Track t;
    static final int TILE = 26;

    @BeforeClass
    public static void start() {
        // This reuses RaceJobsTest's setup: the race is started and then paused in the garage menu
        // (9), so the engine moves no car between calls.
        RaceJobsTest.start();
        RaceJobsTest.startRace();
        RaceJobsTest.keys(RaceJobsTest.SOFT_RIGHT);
        RaceJobsTest.showing(9);
        e = RaceJobsTest.e;
        t = e.track;
    }

    /**
     * This is the centre pixel of a 26-pixel tile: cell(3) = 91.
     */
    static int cell(int x) {
        return x * TILE + TILE / 2;
    }

    /**
     * Both the fixed-point position (<< 8) and the integer one are set, so whichever one the code
     * reads agrees.
     */
    static void place(RaceCar car, int x, int y, int speed) {
        car.fixedX = x << 8;
        car.fixedY = y << 8;
        car.posX = x;
        car.posY = y;
        car.speed = speed;
    }

    @Test
    public void a_cellFlagsAndEdgeBits() {
        // Flags: 0 road, 16 grass, 1 obstacle, 2 top edge, 4 bottom edge.
        assertEquals(0, t.collisionFlags(cell(20), cell(3), false));
        assertEquals(16, t.collisionFlags(cell(17), cell(4), false));
        assertEquals(1, t.collisionFlags(cell(14), cell(2), false));
        // the walls' cells carry the edge bits
        assertEquals(2, t.collisionFlags(cell(20), 20, false));
        assertEquals(4, t.collisionFlags(cell(20), 190, false));
        // so does the band 12 + bonusCounter pixels from the top
        e.bonusCounter = 30;
        // With bonusCounter 30 the band is 42 pixels, so y 40 adds the top-edge bit to grass: 16 |
        // 2 = 18. With 0 the band is 12 pixels and y 40 is outside it.
        assertEquals(16 | 2, t.collisionFlags(cell(20), 40, false));
        e.bonusCounter = 0;
        assertEquals(16, t.collisionFlags(cell(20), 40, false));
        // left of the laid-out map counts as an obstacle
        assertEquals(1, t.collisionFlags(-30, cell(3), false));
        // on the top wall the car is not steered up, only down
        RaceCar p = e.player;
        // a few plain frames end any bump recovery left from the race
        for (int i = 0; i < 8; i++) {
            place(p, cell(20), cell(3), 1000);
            p.updatePlayer(e, t, 0);
        }
        place(p, cell(20), 20, 1000);
        // keyMask 4 leaves the car at y 20 or below it on screen. keyMask 2 must move it down off
        // the wall.
        e.keyMask = 4;
        p.updatePlayer(e, t, 0);
        assertTrue(p.posY >= 20);
        place(p, cell(20), 20, 1000);
        e.keyMask = 2;
        p.updatePlayer(e, t, 0);
        assertTrue(p.posY > 20);
        e.keyMask = 0;
    }

    @Test
    public void b_triggerFiresOncePerCellEntered() {
        // the nitro pad covers cells 36..37 across the road (rows 2..5)
        e.nitroLevel = 0;
        // A trigger hit adds 60 to the nitro level.
        t.checkTriggers(cell(36), cell(2), (short) 1);
        assertEquals(60, e.nitroLevel);
        e.nitroLevel = 0;
        // Another point in the cell already fired does not fire again.
        t.checkTriggers(cell(36) + 5, cell(2) + 5, (short) 1);
        assertEquals(0, e.nitroLevel);
        t.checkTriggers(cell(37), cell(2), (short) 1);
        assertEquals(60, e.nitroLevel);
        e.nitroLevel = 0;
        t.checkTriggers(cell(38), cell(2), (short) 1);
        assertEquals(0, e.nitroLevel);
        // a lap on, the same cell fires again
        t.checkTriggers(cell(37) + t.layerWidth, cell(2), (short) 1);
        assertEquals(60, e.nitroLevel);
        // bit 15 of the size word makes the trigger fire once
        int[] pad = Track.triggerData[0];
        // pad[1] is the size word. The flag is cleared again at the end so later tests see the pad
        // as loaded.
        pad[1] |= 0x8000;
        e.nitroLevel = 0;
        t.checkTriggers(cell(36), cell(2), (short) 1);
        assertEquals(60, e.nitroLevel);
        e.nitroLevel = 0;
        t.checkTriggers(cell(37), cell(2), (short) 1);
        assertEquals(0, e.nitroLevel);
        pad[1] &= 0x7FFF;
    }

    @Test
    public void c_mapRepeatsToTheFinish() {
        int lap = t.layerWidth;
        // 40 tiles of 26 pixels: one lap is 1040 pixels.
        assertEquals(40 * TILE, lap);
        // with the view still at the start, a car on the lap past the finish line reads the real cells
        assertTrue(t.viewX < lap && 3 * lap < t.endX);
        int[][] cells = { { 17, 4 }, { 14, 2 }, { 20, 3 }, { 0, 0 } };
        for (int i = 0; i < cells.length; i++) {
            int x = cell(cells[i][0]);
            int y = cell(cells[i][1]);
            assertEquals(t.collisionFlags(x, y, false), t.collisionFlags(x + 3 * lap, y, false));
        }
        // the map is tiled on, a lap at a time, as the view's right edge reaches its end
        for (int x = 0; x <= 3 * lap; x += 100) {
            t.scrollTo(x, e.cameraY);
        }
        assertTrue(t.mainLayer.pixelWidth >= 3 * lap + RaceEngine.screenWidth);
        // Just past the layer's width the cells read as obstacle (1), as left of the map does.
        assertEquals(1, t.mainLayer.getCellFlags(t.mainLayer.pixelWidth + 5, cell(3)));
    }

    @Test
    public void d_opponentsPickABranchAndWrapTheLap() {
        RaceCar car = e.cars[1];
        AiPath[] nodes = AiPath.currentPaths;
        boolean[] seen = new boolean[nodes.length];
        // Forty runs from node 0: the branch taken varies between calls, and both must show up.
        for (int i = 0; i < 40; i++) {
            car.pathIndex = 0;
            place(car, nodes[0].pos + 5, 100, 1000);
            car.updateOpponent(e, t, 0, true, e.player, false);
            seen[car.pathIndex] = true;
        }
        // node 0 branches to 1 and 2, both taken
        assertTrue(seen[1] && seen[2]);
        // the last node has no branches: the path shifts a lap on and starts over
        int first = nodes[0].pos;
        car.pathIndex = nodes.length - 1;
        place(car, nodes[nodes.length - 1].pos + 5, 100, 1000);
        car.updateOpponent(e, t, 0, true, e.player, false);
        assertEquals(0, car.pathIndex);
        // The nodes are shared statics. After the wrap, node 0 stays a lap further on for the rest
        // of the race.
        assertEquals(first + t.layerWidth, nodes[0].pos);
    }

    @Test
    public void e_bumpSlowsTheCarBehindAndPushesTheOneAhead() {
        RaceCar p = e.player;
        RaceCar car = e.cars[2];
        // opponent behind: it loses bumpSpeedLoss % of the player's speed, the player gains
        place(p, 2000, 100, 1000);
        place(car, 1980, 96, 1500);
        car.updateOpponent(e, t, 0, false, p, true);
        assertTrue(car.speed < 1500);
        assertTrue(p.speed > 1000);
        assertEquals(27, p.state);
        // opponent ahead: the player takes the bump and the phone vibrates
        car = e.cars[1];
        RaceEngine.vibrating = false;
        place(p, 2000, 100, 1500);
        place(car, 2020, 100, 1000);
        car.updateOpponent(e, t, 0, false, p, true);
        // The loss is measured against 800. For example, with bumpSpeedLoss 25 the player must
        // drop below 1500 - 200 = 1300.
        assertTrue(p.speed < 1500 - 800 * t.bumpSpeedLoss / 100);
        assertTrue(RaceEngine.vibrating);
    }

    @Test
    public void f_signedUrlCarriesTheScoreUnderItsChecksum() {
        // A fixed prefix makes the signature's place in the URL predictable.
        RequestSigner.urlPrefix = "http://127.0.0.1/score?GID=5&id";
        int[] sign = new int[2];
        for (int k = 0; k < 2; k++) {
            String url = RequestSigner.buildSignedUrl(60 + k, "en");
            assertTrue(url.startsWith(RequestSigner.urlPrefix + "="));
            // Prefix, "=", a 32-character id, then "&l=en&s=": so it starts at prefix length + 1 +
            // 32.
            assertTrue(url.indexOf("&l=en&s=") == RequestSigner.urlPrefix.length() + 33);
            String sig = url.substring(url.indexOf("&s=") + 3);
            // The first two hex digits are a check byte and the rest is a 32-bit value. The check
            // plus the value's four bytes sum to 0 mod 256. For example, bytes 1, 2, 3, 4 sum to
            // 10, so the check is 0xF6.
            int check = Integer.parseInt(sig.substring(0, 2), 16);
            // parseLong, because a value with its top bit set would overflow parseInt.
            sign[k] = (int) Long.parseLong(sig.substring(2), 16);
            int sum = check;
            for (int b = 0; b < 32; b += 8) {
                sum += sign[k] >>> b & 0xFF;
            }
            assertEquals(0, sum & 0xFF);
        }
        // one token: the score is XORed with the same checksum
        assertEquals(60 ^ 61, sign[0] ^ sign[1]);
    }

    @Test
    public void g_photoFinishGoesToTheRacerFurtherAlong() {
        // both cross in the next frame, the opponent (Greg) a few pixels ahead
        place(e.player, t.endX - 3, cell(2), 1536);
        place(e.cars[1], t.endX - 1, cell(4), 1536);
        e.tick();
        assertEquals(2, e.place);
        assertEquals("Greg", e.resultNames[0]);
    }
}
