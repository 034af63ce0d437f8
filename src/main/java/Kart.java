/**
 * Moves one racer along the track: the player kart is driven by applyPhysics from input flag bits,
 * the others by updateAi, which steers toward the curve and around karts ahead. Both end in
 * integrate, which moves sideways by velocity, eases speed toward a throttle, advances trackPos by
 * speed scaled by gear, and wraps laps into absPos. Karts touch each other only through
 * RaceManager.karts: collide and transferSpeed reorder and slow overlapping karts, and stun puts a
 * kart into state 4 until recover sees stunEnd pass. applyPowerup hands a held pickup to its
 * AiController on the fire bit.
 */
public final class Kart {
    /**
     * Each row is a preset chosen by presetIndex; columns 0, 1 and 3 become throttle, maxSpeed and
     * maxAccel.
     */
    private static final int[][] presets = {
        {0x520000, 0xa0000, 0x5000, 0x14000},
        {0x4e0000, 0xb0000, 0x3700, 0x1e000},
        {0x580000, 0x90000, 0x8c00, 0xf000},
        {0x550000, 0xb0000, 0x5a00, 0x11000}
    };

    // shared by all karts; the last constructed kart's preset wins
    public static int maxSpeed;

    public int throttle;
    public long stunEnd;
    public int velocity, xPos, trackPos, speed, maxAccel, position, steerDir, jumpHeight, jumpVelocity, prevX, prevTrack;
    int absPos;
    byte lap;
    int rank;
    int gear;

    int state;
    long stateStart;
    AiController ai;
    int powerupType;
    long boostUntil;

    private int targetGear, gearBase;

    public Kart(int presetIndex) {
        throttle = presets[presetIndex][0];
        maxSpeed = presets[presetIndex][1];
        maxAccel = presets[presetIndex][3];
        // The first bound passed to randomInRange grows with GameScreen2.score, so a higher score
        // draws AI gears from a narrower, higher band.
        targetGear = GameScreen.randomInRange(82 + GameScreen2.score, 95);
        gearBase = 80;
    }

    /**
     * Flag bits: 1 and 2 push velocity down or up, 4 jumps, 8 lowers gear; 5 and 6 combine a jump
     * with a double push. Each jump clears bit 4 in GameScreen.inputFlags so one press gives one
     * jump.
     */
    final void applyPhysics(int flags, int extra) {
        // A jump starts at height and velocity 131072; the next calls give velocity 32768, height
        // 163840, then -65536, 98304, then -131072 (clamped from -163840), -32768, which lands at
        // 0, so a kart stays airborne for three calls.
        if (jumpHeight > 0) {
            jumpVelocity -= 98304;
            if (jumpVelocity < -131072) jumpVelocity = -131072;
            jumpHeight += jumpVelocity;
            if (jumpHeight <= 0) {
                jumpHeight = 0;
                jumpVelocity = 0;
            }
        } else {
            jumpHeight = 0;
        }

        // Steering, gear and drift apply only on the ground; integrate still runs in the air, so
        // the kart keeps moving along the track while jumping.
        if (jumpHeight == 0) {
            if ((flags & 5) == 5) {
                jumpHeight = 131072;
                jumpVelocity = 131072;
                velocity -= 327680;
                GameScreen.inputFlags &= 0xfffb;
            } else if ((flags & 6) == 6) {
                jumpHeight = 131072;
                jumpVelocity = 131072;
                velocity += 327680;
                GameScreen.inputFlags &= 0xfffb;
            } else if ((flags & 1) == 1) {
                velocity -= 163840;
            } else if ((flags & 2) == 2) {
                velocity += 163840;
            } else if ((flags & 4) == 4) {
                jumpHeight = 131072;
                jumpVelocity = 131072;
                velocity >>= 1;
                GameScreen.inputFlags &= 0xfffb;
            } else {
                velocity >>= 1;
            }

            // gear stays within 60 to 100, falling one step per call while bit 8 is held and
            // rising one per call otherwise.
            if ((flags & 8) == 8) {
                if (gear > 60) gear--;
            } else if (gear < 100) gear++;

            if (velocity < -maxSpeed) velocity = -maxSpeed;
            else if (velocity > maxSpeed) velocity = maxSpeed;

            // steerDir is 0 while the lateral velocity stays within one eighth of maxSpeed either
            // side.
            if (velocity < -(maxSpeed >> 3)) steerDir = -1;
            else if (velocity > maxSpeed >> 3) steerDir = 1;
            else steerDir = 0;

            xPos -= RenderTables.scrollSpeed / 24;
        }
        integrate(throttle);
    }

    final void updateAi() {
        // The player's distance including completed laps, compared below with this kart's absPos.
        int leaderPos = RaceManager.karts[RaceManager.playerIndex].trackPos + RaceManager.karts[RaceManager.playerIndex].lap * RenderTables.trackLength;
        steerDir = RenderTables.curveAt(trackPos);
        int steerTarget = steerDir << 21;
        int lowerBound = -4734976;
        int upperBound = 4734976;

        // Karts 129 to 1999 units ahead narrow the free lane to 2457600 away from their xPos on
        // whichever side this kart is; karts within 128 units either way are passed to collide.
        for (int racerIdx = 0; racerIdx < 4; racerIdx++) {
            Kart other;
            if ((other = RaceManager.karts[racerIdx]) != this) {
                int gap;
                if ((gap = other.absPos - absPos) < 2000 && gap > 128) {
                    if (xPos - other.xPos < 0) {
                        if (upperBound > other.xPos - 2457600) upperBound = other.xPos - 2457600;
                    } else if (lowerBound < other.xPos + 2457600) lowerBound = other.xPos + 2457600;
                }
                if (gap < 128 && gap > -128) collide(this, other);
            }
        }

        if (lowerBound < -4734976) lowerBound = -4734976;
        if (upperBound > 4734976) upperBound = 4734976;
        // The target is clamped only when the kart must move toward the blocked side to reach it,
        // so a kart already past a bound is not pulled back.
        if (steerTarget < xPos && steerTarget < lowerBound) steerTarget = lowerBound;
        else if (steerTarget > xPos && steerTarget > upperBound) steerTarget = upperBound;

        // Closes a quarter of the gap per call: with curve 1 the target is 2097152, so from xPos 0
        // velocity becomes 524288, then clamped to maxSpeed.
        velocity = steerTarget - xPos;
        velocity >>= 2;
        if (velocity > maxSpeed) velocity = maxSpeed;
        else if (velocity < -maxSpeed) velocity = -maxSpeed;

        // A kart ahead of the player draws gears from base 60, one up to 512 units behind from 90,
        // and one further behind from 95, so trailing karts speed up.
        int diff = absPos - leaderPos;
        int throttle = this.throttle;

        if (diff > 0) {
            gearBase = 60;
        } else if (diff > -512) {
            gearBase = 90;
        } else {
            gearBase = 95;
        }

        if (gear > targetGear) gear--;
        else if (gear < targetGear) gear++;

        // A new targetGear is drawn whenever bit 0x4000 of trackPos changes during this step's
        // integrate.
        int prevTurn = trackPos & 0x4000;
        integrate(throttle);

        int turnNow;
        if ((turnNow = trackPos & 0x4000) != prevTurn) {
            targetGear = GameScreen.randomInRange(gearBase + GameScreen2.score, gearBase + 30);
        }
    }

    /**
     * input is the throttle; speed moves toward it by an eighth of the difference per call, capped
     * at maxAccel. From rest with throttle 5373952 and maxAccel 81920, speed becomes 81920 and
     * trackPos grows by 81920 / 100 * 100 >> 14 = 4 at gear 100.
     */
    private void integrate(int input) {
        prevX = xPos;
        prevTrack = trackPos + lap * RenderTables.trackLength;
        // Only state 0 moves sideways; stunned or edge-stopped karts keep their lane.
        if (state == 0) xPos += velocity;

        if (xPos < -4734976) {
            xPos = -4734976;
            if (velocity < 0) velocity = 0;
            if (GameScreen2.level < 2) {
                state = 5;
                stateStart = System.currentTimeMillis();
            } else {
                input >>= 1;
            }
        } else if (xPos > 4734976) {
            xPos = 4734976;
            if (velocity > 0) velocity = 0;
            if (GameScreen2.level < 2) {
                state = 5;
                stateStart = System.currentTimeMillis();
            } else {
                input >>= 1;
            }
        }

        // While stunned the target is half the current speed, so speed decays by a sixteenth per
        // call.
        if (state == 4) input = speed >> 1;

        if (boostUntil != 0L) {
            if (System.currentTimeMillis() > boostUntil) boostUntil = 0L;
            else input += input >> 2;
        }

        int accel = input - speed >> 3;
        int brake = input >> 4;
        // A kart clamped to an edge sits outside this window, so it loses input / 16 of speed per
        // call instead of accelerating.
        if (xPos <= 4734974 && xPos >= -4734974) {
            if (accel > maxAccel) speed += maxAccel;
            else speed += accel;
        } else {
            speed -= brake;
        }

        if (speed < 0) speed = 0;
        trackPos += speed / 100 * gear >> 14;

        // Checked before the lap wrap below, and only for the player kart.
        if (this == RaceManager.karts[RaceManager.playerIndex] && trackPos > RenderTables.finishTrackPos && lap == RenderTables.finishLap) RenderTables.onLapComplete();
        // A single subtraction, so one step must advance less than a full trackLength.
        if (trackPos >= RenderTables.trackLength) { lap++; trackPos -= RenderTables.trackLength; }
        absPos = lap * RenderTables.trackLength + trackPos;
    }

    /**
     * Acts on the argument, not on this kart, and only when it is in state 0, so a stunned kart
     * cannot be stunned again to extend the 3 s.
     */
    public final void stun(Kart kart) {
        if (kart.state == 0) {
            kart.stunEnd = System.currentTimeMillis() + 3000L;
            kart.state = 4;
        }
    }

    public final void recover() {
        if (stunEnd < System.currentTimeMillis()) state = 0;
    }

    final synchronized void applyPowerup() {
        if (powerupType != 0 && (GameScreen.inputFlags & 0x10) != 0) {
            // Normalises trackPos first, since fireMissile and dropMine copy it into the pickup's
            // target position.
            if (trackPos >= RenderTables.trackLength) { lap++; trackPos -= RenderTables.trackLength; }
            switch (powerupType) {
                case 7: ai.fireMissile(this); break;
                case 5: ai.dropMine(this); break;
                case 8: ai.giveBoost(this); break;
            }
            // Every branch ends here, so a type with no case above is discarded with the pickup
            // released.
            powerupType = 0;
            ai.pending = false;
            ai = null;
            GameScreen.inputFlags &= 0xffef;
        }
    }

    /**
     * Only karts within 1638400 sideways interact; the lengthwise test and the sideways test run
     * independently.
     */
    private void collide(Kart first, Kart second) {
        int dx;
        if ((dx = first.xPos - second.xPos) < 1638400 && dx > -1638400) {
            int dTrack;
            if (Math.abs(dTrack = first.prevTrack - second.prevTrack) > 128) {
                // The kart ahead before this step is passed first, so transferSpeed puts it 128
                // units ahead of the other.
                if (dTrack < 0) transferSpeed(second, first);
                else { transferSpeed(first, second); }
            }
            int dPrev;
            // The faster-sliding kart halves its velocity and the other takes one and a half times
            // that: 400000 against 100000 becomes 200000 and 300000. Both return to their previous
            // xPos.
            if (Math.abs(dPrev = first.prevX - second.prevX) > 1638400) {
                if (Math.abs(first.velocity) > Math.abs(second.velocity)) { first.velocity >>= 1; second.velocity = first.velocity + (first.velocity >> 1); }
                else { second.velocity >>= 1; first.velocity = second.velocity + (second.velocity >> 1); }
                first.xPos = first.prevX;
                second.xPos = second.prevX;
            }
        }
    }

    /**
     * If only one of the two has a stunEnd set, the other is stunned; otherwise the leader takes
     * the trailer's speed and the trailer's speed halves.
     */
    private void transferSpeed(Kart first, Kart second) {
        first.trackPos = second.trackPos + 128;
        if (first.trackPos >= RenderTables.trackLength) { first.trackPos -= RenderTables.trackLength; first.lap++; }
        if (first.stunEnd != 0L && second.stunEnd == 0L) { stun(second); return; }
        else if (second.stunEnd != 0L && first.stunEnd == 0L) stun(first);
        else { first.speed = second.speed; second.speed >>= 1; }
    }
}
