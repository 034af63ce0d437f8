/*
 * Checks the exit confirmation, which Up and Fire open from the main menu (state 12). The right
 * soft key returns to the menu with the cursor on its first entry. Fire runs frames until
 * exitRequested is set and the emulator no longer holds the game as its current MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void noGoesBackToTheMainMenuAndYesPlaysTheLogoOutAndEndsTheMidlet() throws Exception {
        Host.start();
        Host.toMainMenu(0);
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        assertTrue(Host.until(() -> GameScreen2.screenState == 12, 5));
        Host.key(Host.RIGHT_SOFT);
        Host.frames(2);
        assertEquals(1, GameScreen2.screenState);
        assertEquals(0, GameScreen2.menuIndex);

        Host.key(Host.UP);
        Host.key(Host.FIRE);
        assertTrue(Host.until(() -> GameScreen2.screenState == 12, 5));
        Host.key(Host.FIRE);
        // Right after Fire the game is in state 12 but exitRequested is still false, so the exit
        // comes some frames later.
        assertEquals(12, GameScreen.gameState);
        assertFalse(GameScreen.exitRequested);
        assertTrue(Host.until(() -> GameScreen.exitRequested, 10));
        // the host has dropped the MIDlet and shows its own launcher
        assertNotSame(Host.midlet, MIDletBridge.getCurrentMIDlet());
        assertFalse(Host.errors(), Host.errors().contains("Exception"));
    }
}
