/*
 * Starts the game as a MIDlet: the constructor picks a start strategy from mode, builds the
 * GameScreen through initGame and, for thread-based modes, keeps starting threads until one enters
 * the game loop. run lets only the first thread through, and gameLoop then asks the screen to
 * repaint about every 50 ms until GameScreen.exitRequested is set. startApp and pauseApp map the
 * platform's lifecycle onto the screen, using wasPaused to resume after a pause, and each step
 * writes screen.debugText and repaints.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Popeye extends MIDlet implements Runnable {

    volatile Thread thread = null;

    /**
     * 0 starts the loop on a constructor thread, 1 restarts from startApp, 4 starts a thread in
     * startApp, 5 calls screen.startGame; 2 and 3 start a thread without pause support.
     */
    public static byte mode = 0;

    GameScreen screen;

    /**
     * Set by the first run that enters the loop and read by the constructor's launch loop, which
     * is why it is volatile.
     */
    public volatile boolean gameRunning = false;
    static String version = "";
    public boolean loopActive = true;

    public boolean alternateStart = false;
    public boolean delayedStart = false;

    public boolean needsGameLoop = false;
    public boolean canPause = false;
    public boolean needsThread = false;
    public boolean needsResume = false;
    public boolean needsRestart = false;
    private boolean gameInitialized = false;
    /**
     * Set by pauseApp and cleared once startApp resumes the screen.
     */
    public static boolean wasPaused = false;

    public Popeye() {
        version = getAppProperty("MIDlet-Version");
        boolean useThread = false;
        needsRestart = false;
        int runTimeout = 0;
        int launchAttempt = 0;

        // Because mode is assigned 0 just above, the switch below takes case 0: a thread is
        // launched from the constructor, and pause and resume are allowed.
        mode = 0;

        gameInitialized = false;
        needsResume = false;

        switch (mode) {
            case 0:
                useThread = true;
                needsGameLoop = true;
                canPause = true;
                break;
            case 1:
                needsRestart = true;
                needsGameLoop = true;
                canPause = true;
                break;
            case 2:
                useThread = true;
                alternateStart = true;
                delayedStart = true;
                break;
            case 3:
                useThread = true;
                break;
            case 4:
                useThread = false;
                needsThread = true;
                needsGameLoop = true;
                canPause = true;
                break;
            case 5:
                useThread = false;
                needsResume = true;
                needsGameLoop = true;
                canPause = true;
                break;
            default:
                break;
        }

        // initGame comes first because everything after it writes to screen.
        if (needsThread || useThread || needsResume || needsRestart) {
            gameRunning = false;
            initGame();
        }

        if (useThread) {

            // keep starting threads until one of them reports that the game loop is running
            while (!gameRunning) {

                    launchAttempt++;
                    screen.debugText = "thread launch " + launchAttempt;
                    if (gameRunning) {
                        screen.debugText += " true";
                    }
                    else {
                        screen.debugText += " false";
                    }
                    screen.repaint();

                    thread = new Thread(this);
                    loopActive = true;
                    thread.start();

                    screen.debugText = "thread launch b" + launchAttempt;
                    if (gameRunning) {
                        screen.debugText += " true";
                    }
                    else {
                        screen.debugText += " false";
                    }
                    screen.repaint();

                    try {
                        Thread.sleep(250);
                        Thread.yield();
                    }
                    catch (Exception e) {
                    }
                    screen.debugText = "thread launch c" + launchAttempt;
                    if (gameRunning) {
                        screen.debugText += " true";
                    }
                    else {
                        screen.debugText += " false";
                    }
                    screen.repaint();

            }
            screen.debugText = "thread launch done";
            screen.repaint();
        }

    }

    /**
     * With the mode 0 flags, restart, thread and resume are all false, so startApp only shows the
     * screen and, after a pause, resumes it.
     */
    protected final void startApp() {

        screen.debugText = "startapp1";
        screen.repaint();

        // set the game canvas as the active screen
        Display.getDisplay(this).setCurrent(screen);

        screen.debugText = "startapp2";
        screen.repaint();

        // if necessary, restart the game from MIDlet level
        if (needsRestart) {
            needsRestart = false;
            gameRunning = false;
            initGame();
            gameRunning = true;
            needsThread = false;
            wasPaused = false;
            try {
                Thread.sleep(500);
                Thread.yield();
            }
            catch (Exception e) {
            }
            gameLoop();
            return;
        }

        screen.debugText = "startapp3";
        screen.repaint();

        // otherwise if the game was initialized using a thread, create a new one
        if (needsThread) {
            needsThread = false;
            wasPaused = false;
            thread = new Thread(this);
            loopActive = true;
            thread.start();
        }

        screen.debugText = "startapp4";
        screen.repaint();


        // otherwise start the game from MIDlet level
        if (needsResume) {

            screen.debugText = "startapp5";
            screen.repaint();

            needsResume = false;
            wasPaused = false;
            screen.runInline = false;
            screen.startGame();
        }

        // if the game was only paused,
        // resume from within the game engine
        if (needsGameLoop && wasPaused) {
            screen.resumeGame();
            wasPaused = false;
        }
    }

    /**
     * The check and set share one lock, so two threads started close together cannot both enter
     * gameLoop.
     */
    public final void run() {

        screen.debugText = "RUN 1";
        screen.repaint();

        // run only if the game is not already running
        synchronized (this) {
            if (gameRunning) {
                return;
            }
            gameRunning = true;
        }

        screen.debugText = "RUN 2";
        screen.repaint();


        // Modes 1 and 5 return here with gameRunning already true, leaving the loop to startApp.
        switch (mode) {
            case 0:
            case 2:
            case 3:
            case 4:
                gameLoop();
                break;
            default:
                break;
        }

    }

    /**
     * Runs its setup at most once, guarded by gameInitialized: the screen is built, its mode
     * applied, sounds loaded and pause flag cleared before it is made current. The 100 ms sleeps
     * give the repaints time to show each step.
     */
    public final void initGame() {

        if (!gameInitialized) {

            screen = new GameScreen(this);

            screen.debugText = "init game1";
            screen.repaint();

            try {
                Thread.sleep(100);
                Thread.yield();
            }
            catch (Exception e) {
            }

            screen.debugText = "init game2";
            screen.repaint();

            screen.applyScreenMode();

            screen.loadSounds();

            screen.debugText = "init game3";
            screen.repaint();

            screen.clearPauseFlag();

            screen.debugText = "init game4";
            screen.repaint();

            try {
                Thread.sleep(100);
                Thread.yield();
            }
            catch (Exception e) {
            }

            screen.debugText = "init game5";
            screen.repaint();

            Display.getDisplay(this).setCurrent(screen);

            screen.debugText = "init game6";
            screen.repaint();


            try {
                Thread.sleep(100);
                Thread.yield();
            }
            catch (Exception e) {
            }

            screen.debugText = "init game7";
            screen.repaint();

            screen.debugText = "init game8";
            screen.repaint();


            gameInitialized = true;
        }
        screen.debugText = "init game done";
        screen.repaint();
    }

    public final void gameLoop() {
        screen.debugText = "begin game";
        screen.repaint();

        loopActive = true;
        long timeStart = 0;
        long sleepTime = 0;

        while (loopActive && !GameScreen.exitRequested) {

            timeStart = System.currentTimeMillis();

            screen.requestRepaint();

            // aim for one frame every 50 ms, but always sleep at least 10 ms
            sleepTime = 50 - (System.currentTimeMillis() - timeStart);

            // If requestRepaint took 15 ms the thread sleeps 35 ms; if it took 45 ms the 5 ms
            // result is raised to 10.
            if (sleepTime < 10) {
                sleepTime = 10;
            }

            try {
                Thread.sleep(sleepTime);
                Thread.yield();
            } catch (Exception e) {
            }
        }

        // Clearing loopActive alone ends the loop without destroying the MIDlet; only
        // exitRequested leads to notifyDestroyed.
        if (GameScreen.exitRequested) {
            notifyDestroyed();
        }

    }

    /**
     * canPause is set for modes 0, 1, 4 and 5, so mode 2 and 3 ignore pauses and never set
     * wasPaused.
     */
    protected final void pauseApp() {

        // allow pause/resume only if the corresponding flag is set
        if (!canPause) {
            return;
        }

        // pause the game
        screen.pauseGame();
        wasPaused = true;
    }

    protected final void destroyApp(boolean unconditional) {
    }

    final void quit() {
        notifyDestroyed();
        // Setting exitRequested ends a running gameLoop on its next check.
        GameScreen.exitRequested = true;
    }

}
