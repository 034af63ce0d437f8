/*
 * Starts the game in the headless host and checks that its own loop reached gameState 14, the
 * language menu, with nothing thrown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {

    @Test
    public void theHostStartsTheMidletAndItsLoopReachesTheLanguageMenu() throws Exception {
        Host.start();
        assertEquals(14, GameScreen.gameState);
        assertFalse(Host.errors(), Host.errors().contains("Exception"));
    }
}
