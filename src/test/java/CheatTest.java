/*
 * Checks through the headless host that typing a digit sequence on the Help screen (screenState 7)
 * unlocks all four tracks in memory. The first byte of the record store stays as it was before the
 * unlock, even after leaving Options. The test reads that byte first, then drives keys frame by
 * frame through Host and polls GameScreen2's static fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A class of its own, since the cheat's unlocks last for the whole JVM. */
public class CheatTest {

    /**
     * Each character goes in as its key code, held for one frame and then released for one, so the
     * digits arrive in order.
     */
    private static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            Host.key(digits.charAt(i));
        }
    }

    private static byte savedByte() throws Exception {
        // Opens the existing store without creating it, and reads the first byte of record 1.
        RecordStore store = RecordStore.openRecordStore("popeyesave", false);
        byte saved = store.getRecord(1)[0];
        store.closeRecordStore();
        return saved;
    }

    @Test
    public void theDigitsOnHelpUnlockAllTracksForThisSessionOnly() throws Exception {
        Host.start();
        Host.toMainMenu(0);
        // Taken before any unlock, so that the end of the test can show the cheat left this byte
        // unchanged.
        byte saved = savedByte();
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertTrue(Host.until(() -> GameScreen2.screenState == 7, 5));

        // a wrong digit in the middle starts the sequence over
        type("774" + "9" + "6884");
        // A fresh store opens only the first track, so only flag 0 is 1.
        assertArrayEquals(new byte[] {1, 0, 0, 0}, Arrays.copyOf(GameScreen2.unlockedFlags, 4));

        type("7746884");
        assertArrayEquals(new byte[] {1, 1, 1, 1}, Arrays.copyOf(GameScreen2.unlockedFlags, 4));

        // leaving Options saves, but not the cheat's unlocks
        Host.key(Host.RIGHT_SOFT);
        // The right soft key returns from Help to the main menu (state 1). From there, one step
        // down and Fire open Options (state 9).
        Host.until(() -> GameScreen2.screenState == 1, 5);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertTrue(Host.until(() -> GameScreen2.screenState == 9, 5));
        // Leaving Options writes the store, so the byte is compared only after this step.
        Host.key(Host.RIGHT_SOFT);
        assertTrue(Host.until(() -> GameScreen2.screenState == 1, 5));
        assertEquals(saved, savedByte());
        // Host keeps all of standard error, where the host reports what paint throws. Any
        // Exception there fails the test, with the whole text as the message.
        assertFalse(Host.errors(), Host.errors().contains("Exception"));
    }
}
