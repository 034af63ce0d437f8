/**
 * Per-item state machine. States: 0 idle, 1 waiting for pickup, 5 a mine on the road, 7 a missile
 * in flight, 10 keeping ahead of the player. pending marks a pickup held by the player and not yet
 * used.
 */
public final class AiController {
    int state = 0;
    int blink;
    Kart target = null;

    int animation;
    int targetX, targetTrack;
    int savedX, savedTrack;
    long stateStart, timeout;
    int itemType;
    boolean pending;

    AiController() {
    }

    /**
     * After 20 s in state 0 the controller returns to its saved spot as a pickup in state 1.
     */
    final void resetIfStale() {
        if (System.currentTimeMillis() - stateStart > 20000L) {
            targetX = savedX;
            targetTrack = savedTrack;
            state = 1;
            blink = 0;
            animation = ImageCache.powerups2Id;
        }
    }

    final void drive() {
        // Bit 7 of the clock makes blink switch between 10 and 11 every 128 ms.
        blink = (int) (10L + (System.currentTimeMillis() >> 7 & 1L));
        // Moves forward 500 track units per update. No wrap happens here; isInRange deals with lap
        // wrap on comparison.
        targetTrack += 500;
        if (findTarget(true, 18) == null) clearIfExpired();
    }

    final void retarget() {
        // dropMine sets timeout 30 s ahead, so 2 s after the drop the excluded target is cleared
        // and the firing kart can be hit too.
        if (timeout - System.currentTimeMillis() < 28000L) target = null;
        if (findTarget(true, 24) == null) clearIfExpired();
    }

    final void reset() {
        state = 0;
        stateStart = System.currentTimeMillis();
        target = null;
        pending = false;
    }

    private void setTimeout(long duration) {
        timeout = System.currentTimeMillis() + duration;
    }

    private void clearIfExpired() {
        if (System.currentTimeMillis() > timeout) reset();
    }

    /**
     * Returns the first kart in range other than the current target, or null. With doAttach the
     * kart hit is stunned and this controller is reset.
     */
    private Kart findTarget(boolean doAttach, int range) {
        for (int racerIdx = 0; racerIdx < 4; racerIdx++) {
            if (RaceManager.karts[racerIdx] != target && isInRange(doAttach, range, RaceManager.karts[racerIdx]))
                return RaceManager.karts[racerIdx];
        }
        return null;
    }

    // checks the kart against this position, wrapping the track distance around the lap length
    private boolean isInRange(boolean doAttach, int range, Kart kart) {
        // Lateral window in whole units: xPos is 16.16 fixed point. Example: range 24 gives
        // (24+25)>>1 = 24.
        int halfRange = range + 25 >> 1;
        int dx;
        if ((dx = targetX - kart.xPos >> 16) < halfRange && dx > -halfRange) {
            int dxTrack;
            // A gap beyond ±4096 is taken as a lap wrap and shifted by one track length.
            if ((dxTrack = targetTrack - kart.trackPos) > 4096) dxTrack -= RenderTables.trackLength;
            else if (dxTrack < -4096) dxTrack += RenderTables.trackLength;

            // Hits span from 128 behind the kart to 512 ahead of it.
            if (dxTrack > -128 && dxTrack < 512) {
                if (doAttach) {
                    kart.stun(kart);
                    reset();
                }
                return true;
            }
        }
        return false;
    }

    final void update() {
        switch (state) {
            case 0: if (!pending) resetIfStale();  return;
            case 7: drive(); return;
            case 5: retarget(); return;
            // A pickup touched by the player: type 6 fills the bar at once; otherwise it attaches
            // to the player unless the player already holds one. A touch by any other kart resets
            // it.
            case 1: { Kart playerKart = RaceManager.karts[RaceManager.playerIndex], found; if ((found = findTarget(false, 24)) == playerKart) { if (itemType == 6) giveSpinach(playerKart); else { if (playerKart.ai != null) { reset(); break; }
             pending = true; state = 0; playerKart.ai = this; playerKart.powerupType = itemType; } } else if (found != null) { reset(); } break; }
            // When the player is up to 256 units past, jump 4096 ahead and wrap at the track
            // length.
            case 10: { int gapToPlayer; if ((gapToPlayer = targetTrack - RaceManager.karts[RaceManager.playerIndex].trackPos) < 0 && gapToPlayer > -256) { targetTrack += 4096; if (targetTrack > RenderTables.trackLength) targetTrack -= RenderTables.trackLength; } break; }
        }
    }

    final void fireMissile(Kart racer) {
        targetX = racer.xPos;
        // Starts 600 units ahead of the racer and wraps past the lap length.
        targetTrack = racer.trackPos + 600;
        if (targetTrack > RenderTables.trackLength) targetTrack -= RenderTables.trackLength;

        target = racer;
        blink = 10;
        animation = ImageCache.powerupsId;
        setTimeout(4000L);
        state = 7;
    }

    final void giveBoost(Kart kart) {
        reset();
        // Boost lasts 10 s; Kart.integrate adds a quarter to input until then.
        kart.boostUntil = System.currentTimeMillis() + 10000L;
    }

    final void dropMine(Kart racer) {
        targetX = racer.xPos;
        targetTrack = racer.trackPos;
        blink = 9;
        animation = ImageCache.powerupsId;
        target = racer;
        setTimeout(30000L);
        state = 5;
    }

    final void giveSpinach(Kart kart) {
        reset();
        if (kart == RaceManager.karts[RaceManager.playerIndex]) {
            // Each reward adds 5. When it reaches 29 or more, the bar empties and every kart
            // except this one is stunned.
            GameScreen.healthBarWidth += 5;
            if (GameScreen.healthBarWidth >= 29) {
                GameScreen.healthBarWidth = 0;
                for (int racerIdx = 0; racerIdx < 4; racerIdx++) {
                    if (RaceManager.karts[racerIdx] != kart) RaceManager.karts[racerIdx].stun(RaceManager.karts[racerIdx]);
                }
            }
        }
    }
}
