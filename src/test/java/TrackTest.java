/*
 * Tests lap counting, the finish countdown and the pull of bends, each in a new race on the first
 * track that has run 40 frames after GO. Tests move karts by writing trackPos, lap and xPos
 * directly, then run frames. @After leaves through the ranking's right soft key if the race ended
 * in it (gameState 8), or through the pause menu otherwise.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each test runs in a race of its own on the first track, some frames after GO. */
public class TrackTest {

    Kart player;
    Kart rival;

    @BeforeClass
    public static void startInTheMainMenu() throws Exception {
        Host.start();
        Host.toMainMenu(0);
    }

    @Before
    public void race() {
        Host.toRace();
        Host.frames(40);
        player = RaceManager.karts[RaceManager.playerIndex];
        rival = RaceManager.karts[(RaceManager.playerIndex + 1) % 4];
    }

    @After
    public void backToTheMenu() {
        if (GameScreen.gameState == 8) {
            Host.frames(3);
            Host.key(Host.RIGHT_SOFT);
        } else {
            Host.quitRace();
        }
        assertEquals(5, GameScreen.gameState);
        assertFalse(Host.errors(), Host.errors().contains("Exception"));
    }

    @Test
    public void trackPosWrapsAtTheLapLengthAndTheLapCounts() {
        // One unit before trackLength, a single frame moves each kart over the line. trackPos
        // wraps to near 0 and lap goes to 1.
        player.trackPos = RenderTables.trackLength - 1;
        rival.trackPos = RenderTables.trackLength - 1;
        Host.frames(1);
        assertEquals(1, player.lap);
        assertEquals(1, rival.lap);
        assertTrue(player.trackPos < 1000);
        assertTrue(rival.trackPos < 1000);
    }

    @Test
    public void onlyThePlayersFinishStartsTheCountdownToTheRankingAndOnlyOnce() {
        rival.lap = RaceManager.leaderLap - 1;
        rival.trackPos = RenderTables.trackLength - 1;
        // The rival's finish gives it a rank but leaves countdownTicks at 0, because only the
        // player's finish starts the countdown.
        Host.frames(2);
        assertEquals(0, GameScreen.stageController.countdownTicks);

        player.lap = RaceManager.leaderLap - 1;
        player.trackPos = RenderTables.trackLength - 1;
        Host.frames(2);
        int ticks = GameScreen.stageController.countdownTicks;
        assertTrue(ticks > 0);
        Host.frames(5);
        // The countdown drops by one each frame. The rival ranks first and the player second.
        assertEquals(ticks - 5, GameScreen.stageController.countdownTicks);
        assertEquals(2, GameScreen.stageController.rankCount);
        assertEquals(RaceManager.playerIndex, GameScreen.stageController.rankIds[1]);

        assertTrue(Host.until(() -> GameScreen.gameState == 8, 5));
    }

    @Test
    public void aBendPullsThePlayerToItsOutsideUnlessSteeringAgainstIt() {
        // a bend to the right, beyond where the rivals are yet
        int bend = RenderTables.trackLength / 2;
        // Steps one 4096-unit stretch at a time from half a lap until curveAt reports a bend to
        // the right.
        while (RenderTables.curveAt(bend) <= 0) {
            bend += 4096;
        }
        player.trackPos = bend;
        player.xPos = 0;
        int cameraPos = RenderTables.cameraPos;
        Host.frames(10);
        // Ten frames on the bend pull the player to the left and move cameraPos. Holding Right for
        // ten frames then brings the player right of centre.
        assertTrue(player.xPos < 0);
        assertNotEquals(cameraPos, RenderTables.cameraPos);

        player.trackPos = bend;
        player.xPos = 0;
        Host.hold(Host.RIGHT, 10);
        assertTrue(player.xPos > 0);
    }
}
