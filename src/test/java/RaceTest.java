/*
 * Runs races and single race events from one started game: the ranking's points, the missile and
 * mine pickups, pause and quit, and the unlock won by a set of three races. Tests write directly
 * to the static karts and pickups to place them, so the frames that follow start from that
 * position. @After only checks paint for errors, because each test returns to the menu by itself.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Races run from the main menu; each test ends back in it. */
public class RaceTest {

    @BeforeClass
    public static void startInTheMainMenu() throws Exception {
        Host.start();
        Host.toMainMenu(0);
    }

    @After
    public void nothingWasThrownFromPaint() {
        assertFalse(Host.errors(), Host.errors().contains("Exception"));
    }

    @Test
    public void aWholeRaceEndsInTheRankingWithItsPoints() {
        assertTrue(Host.toCountdown());
        // Twenty frames into the countdown the player is still at track position 0, since
        // RaceManager.tick returns while countdownStart is set.
        Host.frames(20);
        assertEquals("no kart moves during 3-2-1-GO", 0, RaceManager.karts[RaceManager.playerIndex].trackPos);

        // Waits up to a minute for the ranking (gameState 8) at the end of a race the game runs by
        // itself.
        assertTrue(Host.until(() -> GameScreen.gameState == 8, 60));
        Host.frames(3);
        int[] points = new int[4];
        // rankIds holds kart indexes in finishing order, and scores is indexed by kart.
        for (int place = 0; place < 4; place++) {
            points[place] = GameScreen.gameWorld.scores[GameScreen.stageController.rankIds[place]];
        }
        // Points fall by two for each place, from 10 for the winner.
        assertArrayEquals(new int[] {10, 8, 6, 4}, points);

        Host.key(Host.RIGHT_SOFT);
        assertEquals(5, GameScreen.gameState);
        Host.frames(3);
    }

    @Test
    public void aMissileTakenFromTheRoadStunsTheRivalAhead() {
        Host.toRace();
        Kart player = RaceManager.karts[RaceManager.playerIndex];
        Kart rival = RaceManager.karts[(RaceManager.playerIndex + 1) % 4];
        AiController missile = null;
        for (AiController pickup : GameScreen.pickups) {
            // Looks for a missile (itemType 7) on the road (state 1) in the middle lane (targetX
            // 0), and keeps the last one found.
            if (pickup.state == 1 && pickup.itemType == 7 && pickup.targetX == 0) {
                missile = pickup;
            }
        }
        // Starting 100 units before the missile in the same lane, one frame carries the player
        // over it, and it becomes the player's powerup.
        player.trackPos = missile.targetTrack - 100;
        player.xPos = 0;
        Host.frames(1);
        assertEquals(7, player.powerupType);

        // The rival 1000 units ahead in the same lane is the one the missile hits. State 4 marks
        // it as stunned, and tick then calls recover on it.
        rival.trackPos = player.trackPos + 1000;
        rival.xPos = 0;
        Host.key(Host.FIRE);
        assertTrue(Host.until(() -> rival.state == 4, 2));
        // Firing uses up the powerup and leaves the player unstunned.
        assertEquals(0, player.powerupType);
        assertEquals(0, player.state);

        Host.quitRace();
    }

    @Test
    public void aDroppedMineSparesTheKartThatFiredItForTwoSecondsOnly() {
        Host.toRace();
        Kart player = RaceManager.karts[RaceManager.playerIndex];
        AiController mine = null;
        for (AiController pickup : GameScreen.pickups) {
            if (pickup.state == 1 && pickup.itemType == 5) {
                mine = pickup;
            }
        }
        player.trackPos = mine.targetTrack - 100;
        player.xPos = mine.targetX;
        Host.frames(1);
        assertEquals(5, player.powerupType);

        // The time of firing, used to show that the player's own mine holds off for at least 2000
        // ms.
        long fired = System.currentTimeMillis();
        Host.key(Host.FIRE);
        AiController dropped = mine;
        // the player stays on the mine and the rivals are kept half a lap away from it
        assertTrue(Host.until(() -> {
            for (int racer = 0; racer < 4; racer++) {
                RaceManager.karts[racer].trackPos = (dropped.targetTrack + RenderTables.trackLength / 2) % RenderTables.trackLength;
            }
            player.trackPos = dropped.targetTrack;
            player.xPos = dropped.targetX;
            return player.state == 4;
        }, 5));
        assertTrue(System.currentTimeMillis() - fired >= 2000);
        // The mine that went off is no longer on the road (state 0).
        assertEquals(0, mine.state);

        Host.quitRace();
    }

    @Test
    public void pauseThenContinueAndQuit() {
        Host.toRace();
        // The right soft key pauses (gameState 10), and Fire continues (gameState 7).
        Host.key(Host.RIGHT_SOFT);
        assertEquals(10, GameScreen.gameState);
        Host.key(Host.FIRE);
        assertEquals(7, GameScreen.gameState);
        int trackPos = RaceManager.karts[RaceManager.playerIndex].trackPos;
        Host.frames(5);
        assertNotEquals(trackPos, RaceManager.karts[RaceManager.playerIndex].trackPos);

        Host.quitRace();
        assertEquals(5, GameScreen.gameState);
    }

    @Test
    public void aWonSetUnlocksTheNextTrackAndTheRecordStoreKeepsIt() throws Exception {
        Host.toRace();
        // Three races make a set. Each pass waits for GO and wins the race, then Fire on the
        // ranking starts the next race or, after the third, returns to the menu.
        for (int race = 0; race < 3; race++) {
            Host.until(() -> GameScreen.gameState == 7 && GameScreen.stageController.countdownStart == 0, 10);
            // the player's kart a little before the line on its last lap wins the race
            Kart player = RaceManager.karts[RaceManager.playerIndex];
            // With the player one lap short of leaderLap and 200 units before the line, the next
            // frames carry it across first.
            player.lap = RaceManager.leaderLap - 1;
            player.trackPos = RenderTables.trackLength - 200;
            assertTrue(Host.until(() -> GameScreen.gameState == 8, 10));
            Host.frames(3);
            Host.key(Host.FIRE);
        }
        assertEquals(5, GameScreen.gameState);
        // Winning the set on track 0 opens track 1 and no other.
        assertEquals(1, GameScreen2.unlockedFlags[1]);
        assertEquals(0, GameScreen2.unlockedFlags[2]);

        RecordStore store = RecordStore.openRecordStore("popeyesave", false);
        // The bit of value 2 in the first byte of record 1 keeps track 1 unlocked.
        assertEquals(2, store.getRecord(1)[0] & 2);
        store.closeRecordStore();
        // a new start reads the flags back from the store
        GameScreen2.unlockedFlags[1] = 0;
        new GameScreen2(Host.screen);
        assertEquals(1, GameScreen2.unlockedFlags[1]);
        Host.frames(3);
    }
}
