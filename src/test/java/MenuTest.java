/*
 * Drives the Options and track-select screens through one started game that all tests share.
 * @After requires each test to end in the main menu (gameState 5) with nothing thrown from paint.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Options and track screens, from the main menu of a first start; each test ends back in it. */
public class MenuTest {

    /**
     * Runs once for the whole class, so the record store and unlock flags set by one test are
     * still there in the next.
     */
    @BeforeClass
    public static void startInTheMainMenu() throws Exception {
        Host.start();
        Host.toMainMenu(0);
    }

    @After
    public void nothingWasThrownFromPaint() {
        assertEquals(5, GameScreen.gameState);
        assertFalse(Host.errors(), Host.errors().contains("Exception"));
    }

    @Test
    public void fireTogglesTheSoundAndLeavingOptionsKeepsItInTheRecordStore() throws Exception {
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertTrue(Host.until(() -> GameScreen2.screenState == 9, 5));
        // Each Fire in Options toggles the sound. Turning it off stops clip 0, and turning it on
        // starts clip 0 again.
        Host.key(Host.FIRE);
        assertFalse(GameScreen.soundEnabled);
        assertFalse("the INTRO clip stops", GameScreen.soundPlaying[0]);
        Host.key(Host.FIRE);
        assertTrue(GameScreen.soundEnabled);
        assertTrue(GameScreen.soundPlaying[0]);
        // A third Fire leaves the sound off before Options closes, so the store should record it
        // as off.
        Host.key(Host.FIRE);
        Host.key(Host.RIGHT_SOFT);
        assertTrue(Host.until(() -> GameScreen2.screenState == 1, 5));

        RecordStore store = RecordStore.openRecordStore("popeyesave", false);
        // The 0x80 bit of the first byte of record 1 holds the sound setting, and 0 means off.
        assertEquals(0, store.getRecord(1)[0] & 0x80);
        store.closeRecordStore();
        // a new start reads the setting back from the store
        GameScreen.soundEnabled = true;
        // A new GameScreen2 loads the saved setting and overwrites the true set just above.
        new GameScreen2(Host.screen);
        assertFalse(GameScreen.soundEnabled);
        Host.frames(3);
    }

    @Test
    public void theCursorStaysOffLockedTracksAndFireStartsTheFirst() {
        Host.key(Host.FIRE);
        Host.until(() -> GameScreen2.screenState == 3, 5);
        Host.key(Host.FIRE);
        assertTrue(Host.until(() -> GameScreen2.screenState == 5, 5));
        // Only track 0 is unlocked, so neither Right nor Down moves the cursor off it.
        Host.key(Host.RIGHT);
        Host.key(Host.DOWN);
        assertEquals(0, GameScreen2.menuIndex);

        Host.key(Host.FIRE);
        // gameState 7 with a nonzero countdownStart is the 3-2-1-GO that starts the race.
        assertTrue(Host.until(() -> GameScreen.gameState == 7 && GameScreen.stageController.countdownStart != 0, 10));
        assertEquals(0, GameScreen.currentLevel);
        // Waits for GO to finish, so that quitRace pauses a race that is running.
        Host.until(() -> GameScreen.stageController.countdownStart == 0, 10);
        Host.quitRace();
    }
}
