import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The track and the tables that put it on the screen. A row is a line of the road below groundY,
 * 0 at the horizon. Depth runs from 0 at the horizon to 1023 at the player's kart, and row is
 * depth / 22.
 */
public final class RenderTables {

    // One lap: 32 stretches of 4096 track units, one entry each in the layouts below.
    static final int trackLength = 32 << 12;

    // Checked in Kart.integrate: the player has finished once past the line on lap leaderLap.
    static final int finishLap = RaceManager.leaderLap;
    /**
     * The line sits where trackPos wraps to 0 at the end of a lap.
     */
    static final int finishTrackPos = 0;

    static int groundY;
    static int[] angleTable = new int[1024];
    // Rows 0-47 are the road; karts up to 1000 units behind are placed on rows 48 to 173.
    static int[] scaleTable = new int[174];
    static int[] offsetTable = new int[48];
    static int scrollSpeed;
    static int cameraPos;

    // The curve of each stretch, negative bending left: Dock, Beach, City and Final.
    private static final byte[][] layouts = {
        {0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, -1, -1, -1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, -1, -1, 0, 0, 1, 0, 0, 0},
        {0, 0, 0, 1, 1, 2, 2, 1, 0, 0, 0, 0, -1, -1, -2, -1, 0, 0, 1, 1, 0, -1, -1, 0, 0, 2, 2, 0, 0, -1, -1, 0},
        {0, 0, 0, 2, 2, 0, 0, -2, -2, 0, 0, 0, 2, 2, 2, 0, 0, -1, -1, -1, 0, 0, -2, -2, 0, 1, 1, 0, 0, -2, 0, 0},
        {0, 0, -1, -2, -2, -1, 0, 0, 2, 2, 2, 2, 0, 0, -2, -2, 0, 1, 2, 1, 0, 0, -1, -1, -2, -2, 0, 2, 2, 0, -1, 0}
    };
    private static byte[] track;

    /**
     * Tables for the screen and the track of GameScreen.currentLevel; camera and pull at rest.
     */
    static final void reset() {
        // The road takes the bottom 48 rows, one for each entry of offsetTable.
        groundY = GameScreen.screenHeight - 48;
        // Perspective: index 1023 - distance / 4 gives the depth of a point up to 4092 units ahead.
        for (int index = 0; index < 1024; index++) {
            // Index 0 gives 0, 512 gives 75 and 1023 gives 1023; the divisor stays 89 or more,
            // never 0.
            angleTable[index] = 89 * index / (1112 - index);
        }
        // 16.16 pixels per lateral unit, 1.0 on row 46 and growing with the row.
        for (int row = 0; row < scaleTable.length; row++) {
            // Shift after the add: row 0 gives 5242 (0.08), row 46 gives 65536 (1.0).
            scaleTable[row] = (row + 4 << 16) / 50;
        }
        // currentLevel must be 0 to 3, one for each layout.
        track = layouts[GameScreen.currentLevel];
        scrollSpeed = 0;
        cameraPos = 0;
    }

    static final int curveAt(int trackPos) {
        // The & 31 keeps any position in one lap: 131072 maps to stretch 0 and -1 to stretch 31.
        return track[trackPos >> 12 & 31];
    }

    /**
     * The player has finished the race; the ranking follows countdownTicks frames later. It takes
     * effect once a race, since the countdown runs until the ranking replaces the race.
     */
    static final void onLapComplete() {
        // The zero check keeps a later call from restarting the 40 frames.
        if (GameScreen.stageController.countdownTicks == 0) {
            GameScreen.stageController.countdownTicks = 40;
        }
    }

    /**
     * Brings the curve's pull, the scenery's scroll and the road's bend up to date from the
     * player's kart, then draws the road, row by row, over the ground.
     */
    static final void drawBackground(Graphics g) {
        Kart kart = RaceManager.karts[RaceManager.playerIndex];
        // A bend to the right (positive) pulls to the left and scrolls the scenery to the left.
        scrollSpeed = curveAt(kart.trackPos) * (kart.speed >> 2);
        cameraPos += scrollSpeed << 4;

        // From the nearest row up, the curve at each row's distance turns the heading and the
        // heading shifts the road's centre. A row shows the depth row * 22, which is the distance
        // 4 * (1023 - index) for the angleTable index that gives that depth.
        int heading = 0;
        int shift = 0;
        // The bend adds up outward from the kart, so the nearest row is done first.
        for (int row = offsetTable.length - 1; row >= 0; row--) {
            int depth = row * 22;
            // The inverse of angleTable: row 47 gives index 1023, distance 0; row 24 gives 951,
            // 288 ahead; row 0 gives 0, 4092 ahead.
            heading += curveAt(kart.trackPos + 4 * (1023 - 1112 * depth / (89 + depth))) * 9;
            shift += heading;
            // The shift is in 1/256 pixels and centres on the middle of the screen.
            offsetTable[row] = (GameScreen.screenWidth >> 1) + (shift >> 8);
        }

        GameScreen.setClipArea(g, 0, groundY, GameScreen.screenWidth, offsetTable.length);
        g.setColor(0x3c8c28);
        g.fillRect(0, groundY, GameScreen.screenWidth, offsetTable.length);
        Image road = ImageCache.images[ImageCache.roadId + GameScreen.currentLevel];
        for (int row = 0; row < offsetTable.length; row++) {
            // The road is 84 units to either side: the lanes' 72 and half a kart.
            int halfWidth = 84 * scaleTable[row] >> 16;
            // A one-row clip between the road's edges; the image is drawn from groundY, so this
            // row shows its own line of it.
            GameScreen.setClipArea(g, offsetTable[row] - halfWidth, groundY + row, halfWidth << 1, 1);
            g.drawImage(road, offsetTable[row] - (road.getWidth() >> 1), groundY, 0);
        }
    }
}
