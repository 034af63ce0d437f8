import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, sharing its classes with the tests, and then
 * drives it: a frame is the game loop's own step, a key goes through the host's display.
 */
final class Host {

    /**
     * The codes the tests pass to the host's display for these keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    // all that is written to standard error, where the host reports what paint throws
    private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();
    static Popeye midlet;
    static GameScreen screen;

    /**
     * Starts the MIDlet and lets its own loop run up to the language menu, then stops that loop
     * so that the test takes the frames one at a time.
     */
    static void start() throws Exception {
        // Everything still reaches the console as well as the buffer.
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                errors.write(b);
                err.write(b);
            }
        }, true));
        // The system loader gives the game the very classes the tests read; record stores are kept
        // in memory.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
            "Popeye", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
        midlet = (Popeye) MIDletBridge.getCurrentMIDlet();
        screen = midlet.screen;
        // Waits up to 20 s for the language menu (state 14) but does not fail; StartTest checks
        // that it got there.
        for (long end = System.currentTimeMillis() + 20000; GameScreen.gameState != 14 && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        // With the loop stopped, only frames moves the game on; join waits at most 2 s.
        midlet.loopActive = false;
        midlet.thread.join(2000);
    }

    static String errors() {
        return errors.toString();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            screen.requestRepaint();
        }
    }

    /** Runs frames until the condition holds, for at most the given seconds; returns whether it holds. */
    static boolean until(BooleanSupplier condition, int seconds) {
        // A condition already true costs no frame; a timeout gives false rather than failing.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean();) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            frames(1);
        }
        return true;
    }

    /** Holds a key down for the given frames, then lets go of it. */
    static void hold(int code, int frameCount) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        frames(frameCount);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** Presses a key for one frame, then lets go of it for one. */
    static void key(int code) {
        hold(code, 1);
        // The released frame makes the next key a new press.
        frames(1);
    }

    /** From the language menu: picks the language at that place in the list and skips the splash. */
    static void toMainMenu(int language) {
        for (int i = 0; i < language; i++) {
            key(DOWN);
            frames(10);
        }
        key(FIRE);
        // These waits are not checked; a stall shows in the caller's next assertion.
        until(() -> GameScreen.gameState == 2, 5);
        key(FIRE);
        until(() -> GameScreen.gameState == 5 && GameScreen2.screenState == 1, 5);
    }

    /** From the main menu: Play, the first character and the first track, up to 3-2-1-GO. */
    static boolean toCountdown() {
        key(FIRE);
        until(() -> GameScreen2.screenState == 3, 5);
        key(FIRE);
        until(() -> GameScreen2.screenState == 5, 5);
        key(FIRE);
        // Reached only once the race screen (state 7) shows 3-2-1-GO.
        return until(() -> GameScreen.gameState == 7 && GameScreen.stageController.countdownStart != 0, 10);
    }

    /** From the main menu on to the race after GO. */
    static void toRace() {
        toCountdown();
        until(() -> GameScreen.stageController.countdownStart == 0, 10);
    }

    /** From a race: pauses it and picks Quit, back to the main menu. */
    static void quitRace() {
        key(RIGHT_SOFT);
        key(DOWN);
        key(FIRE);
        frames(3);
    }
}
