/*
 * Picks the second language and checks the texts it loads. These are the first menu item, the
 * continue label, the first track's name, the first two Help pages (Right turns the page) and the
 * start of the About text (state 11).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextsTest {

    @Test
    public void aPickedLanguageLabelsTheGameAndHelpAndAboutShowItsTexts() throws Exception {
        Host.start();
        // Index 1 in the language list, where the other tests pick index 0.
        Host.toMainMenu(1);
        assertEquals("Jouer", GameScreen2.menuItems[0]);
        assertEquals("CONTINUER", MenuText.continueKey);
        assertEquals("Port", MenuText.trackNames[0]);

        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertTrue(Host.until(() -> GameScreen2.screenState == 7, 5));
        assertTrue(GameScreen.gameWorld.textContent.startsWith("COMMANDES\n"));
        Host.key(Host.RIGHT);
        assertTrue(GameScreen.gameWorld.textContent.startsWith("OBJETS\n"));
        Host.key(Host.RIGHT_SOFT);

        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertTrue(Host.until(() -> GameScreen2.screenState == 11, 5));
        assertTrue(GameScreen.gameWorld.textContent.startsWith("v1.0.0\nUn jeu de course de karts"));
        assertFalse(Host.errors(), Host.errors().contains("Exception"));
    }
}
