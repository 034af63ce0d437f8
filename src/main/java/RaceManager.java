import javax.microedition.lcdui.Graphics;

/**
 * Runs a race: the four karts, the start grid, the pickups on the road, the two countdowns and the
 * order in which the karts finish. Kart index is the character, in GameScreen2.characterNames
 * order.
 */
public final class RaceManager {

    /**
     * Static, so any class reaches the karts without a RaceManager; setup replaces all four for
     * each race.
     */
    static Kart[] karts = new Kart[4];
    static int playerIndex;

    // Laps in a race: a kart has finished once its lap count reaches this (RenderTables.finishLap).
    static final byte leaderLap = 3;

    // Set while 3-2-1-GO shows; no kart moves until GameScreen clears it.
    long countdownStart;
    // Frames left before the ranking once the player has finished, 0 while racing.
    int countdownTicks;

    // The karts in the order in which they crossed the line after the last lap.
    int[] rankIds = new int[4];
    int rankCount;

    /**
     * Makes four new karts for the coming race and records which of them the player drives.
     */
    final void setup(int playerIndex, int race, int level) {
        for (int index = 0; index < 4; index++) {
            karts[index] = new Kart(index);
        }
        RaceManager.playerIndex = playerIndex;
    }

    /**
     * The start grid: the new karts of setup, on the line at lap 0, side by side, each in its own
     * lane 30 units from the next.
     */
    final void begin() {
        for (int index = 0; index < 4; index++) {
            // The shift binds after the arithmetic: lanes -45, -15, 15 and 45 for karts 0 to 3, in
            // 16.16 fixed point.
            karts[index].xPos = index * 30 - 45 << 16;
        }
        // Finishing places fill rankIds from 0 again.
        rankCount = 0;
    }

    /**
     * Spreads the 14 pickups evenly over the lap, in three lanes, cycling mine, spinach, missile
     * and boost. A new controller has stateStart 0, so its first update puts it on the road.
     */
    final void end() {
        AiController[] pickups = GameScreen.pickups;
        for (int index = 0; index < pickups.length; index++) {
            AiController pickup = pickups[index] = new AiController();
            // With 14 pickups, 131072 / 15 = 8738 units apart: the first at 8738, the last at
            // 122332, none on the line.
            pickup.savedTrack = (index + 1) * (RenderTables.trackLength / (pickups.length + 1));
            // Index % 3 gives the lanes -48, 0 and 48, in 16.16 like Kart.xPos.
            pickup.savedX = (index % 3) * 48 - 48 << 16;
            pickup.itemType = 5 + index % 4;
        }
    }

    /**
     * One race frame. A kart's rank is its finishing place, 0 until it crosses the line after the
     * last lap.
     */
    final void tick() {
        // Nothing moves while 3-2-1-GO shows, not even a stunned kart's recovery.
        if (countdownStart != 0L) {
            return;
        }
        for (int index = 0; index < 4; index++) {
            Kart kart = karts[index];
            // State 4 is the stunned state; recover runs before this frame's move.
            if (kart.state == 4) {
                kart.recover();
            }
            if (index == playerIndex) {
                kart.applyPhysics(GameScreen.inputFlags, 0);
                kart.applyPowerup();
            } else {
                kart.updateAi();
            }
            // The rank check ranks each kart once; places count from 1, so the first to finish
            // gets rankIds[0] and rank 1.
            if (kart.lap >= leaderLap && kart.rank == 0) {
                rankIds[rankCount++] = index;
                kart.rank = rankCount;
            }
        }
    }

    /**
     * Called each menu frame before the menu repaints the whole screen, so it draws nothing. A
     * race quit from the pause screen may have left its finish countdown running.
     */
    final void render(Graphics g) {
        countdownTicks = 0;
    }
}
