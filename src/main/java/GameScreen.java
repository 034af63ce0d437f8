/*
 * Drives a kart-racing canvas game: a daemon loop paces frames, and each forced paint advances a
 * gameState machine that runs the intro, the language menu, splash and menus, a staged loader, the
 * race, pause, ranking and the exit logo. The canvas owns the frame pacing, key and soft-key input
 * as bit flags in inputFlags, clip sound playback, the race HUD and depth-sorted sprite drawing.
 * Much of its state is static and shared with GameScreen2, RaceManager, ImageCache and
 * RenderTables. Race drawing must follow the order tick, background, ranks, HUD panel, sprites,
 * because each step uses the state the one before it left.
 */
import com.samsung.util.AudioClip;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    /**
     * Loop thread created by startGame; it stays unstarted when runInline runs the loop on the
     * caller's thread instead.
     */
    volatile Thread gameThread = null;
    /**
     * Vertical pixel position of the highlighted language; the selected name is drawn here and the
     * rest are placed itemSpacing apart above and below.
     */
    public int menuTop = 0;
    public int itemSpacing = 0;
    /**
     * Pixels moved so far in the current menu scroll animation; it returns to 0 when a step
     * finishes.
     */
    public int scrollOffset = 0;
    Font menuFont;
    /**
     * Left edge of the widest language name when centred; drawMenu insets the highlight box 15 and
     * 14 pixels outside it.
     */
    int menuX = 0;
    int menuFontHeight = 0;
    int menuWidth = 0;
    int menuHeight = 0;
    /**
     * Index into LocalizedText.languageNames and the per-language label arrays; it is static, so
     * it keeps its value if the canvas is rebuilt.
     */
    public static int selectedIndex = 0;
    /**
     * Number of one-item steps done during a wrap animation; the wrap ends after
     * languageNames.length - 1 steps.
     */
    public int transitionCount = 0;
    /**
     * Time of the previous paint for updateHoldTimer, or -1 when no time is recorded.
     */
    public long holdStartTime = -1L;
    /**
     * scrollDown and scrollUp animate a one-item move; wrapUp and wrapDown sweep through every
     * item when the selection goes past either end. While any of the four is set, pollMenuKeys
     * ignores keys.
     */
    public boolean scrollDown = false;
    public boolean scrollUp = false;
    public boolean wrapUp = false;
    public boolean wrapDown = false;
    /**
     * Raw key codes checked by pollMenuKeys; selectKeys and backKeys decide whether the language
     * menu confirms or exits.
     */
    public final int upKeys[];
    public final int downKeys[];
    public final int selectKeys[];
    public final int backKeys[];
    /**
     * Raw code of the latest key or soft-key command; pollMenuKeys clears it only for up and down.
     */
    public int pendingKey = 0;
    LocalizedText languageSelector = new LocalizedText();
    public static boolean languagesLoaded = false;
    public static boolean introSkipped = false;
    /**
     * Counts every setSoftKeys call, including calls that change nothing.
     */
    public static int commandUpdates = 0;
    /**
     * Set when the race starts so that the first race frame records countdownStart after the scene
     * has been drawn.
     */
    private boolean needsTimerStart = false;
    /**
     * Graphics of the paint in progress; drawStatusBar draws through it, so it is only valid
     * during updateState.
     */
    public static Graphics currentGraphics;
    /**
     * Picks one of the device profiles in applyScreenMode; the constructor always uses 6.
     */
    static short screenMode = 0;
    static boolean compactHud = false;
    /**
     * 0 or 1 puts soft keys on LCDUI Commands; 2 has this canvas draw them itself in a strip below
     * screenHeight.
     */
    static byte layoutType = 0;
    static boolean useGameActions = false;
    static boolean fullScreen = false;
    static boolean commandsEnabled = true;
    /**
     * Active pickup and projectile objects; null slots are skipped when updating and drawing.
     */
    static AiController pickups[] = new AiController[14];
    // countdown frames 3, 2, 1 and GO: x in the countdown sheet and width
    private final int digitMetrics[] = {
        0, 16, 16, 16, 32, 16, 48, 32
    };
    /**
     * Text of the 10-pixel debug strip; it is drawn only while debugVisible is true.
     */
    public String debugText = "";
    public boolean debugVisible = false;
    public boolean runInline = false;
    // per sprite type, 8 scales (0 the nearest) of width, height, and x, y of that scale's first
    // frame: 0 pickups, 1 kart shadow, 4-6 spin-out, 7 karts, 8 boost, 9 mine, 10-11 missile
    private static final short spriteData[] = {
        12, 12, 0, 0, 11, 11, 48, 0, 10, 10, 92, 0, 9, 9, 132, 0, 7, 7, 168, 0, 6, 6, 196, 0, 4, 4, 220, 0, 3, 3, 236, 0,
        24, 6, 0, 64, 22, 6, 24, 64, 20, 5, 46, 64, 17, 4, 66, 64, 14, 3, 83, 64, 11, 3, 97, 64, 8, 2, 108, 64, 5, 1, 116, 64,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        24, 16, 0, 12, 22, 15, 24, 12, 20, 13, 46, 12, 17, 11, 66, 12, 14, 9, 83, 12, 11, 7, 97, 12, 8, 5, 108, 12, 5, 3, 116, 12,
        24, 16, 0, 28, 22, 15, 24, 28, 20, 13, 46, 28, 17, 11, 66, 28, 14, 9, 83, 28, 11, 7, 97, 28, 8, 5, 108, 28, 5, 3, 116, 28,
        24, 16, 0, 44, 22, 15, 24, 44, 20, 13, 46, 44, 17, 11, 66, 44, 14, 9, 83, 44, 11, 7, 97, 44, 8, 5, 108, 44, 5, 3, 116, 44,
        24, 16, 0, 0, 22, 15, 72, 0, 20, 13, 138, 0, 17, 11, 198, 0, 14, 9, 249, 0, 11, 7, 291, 0, 8, 5, 324, 0, 5, 3, 348, 0,
        12, 12, 0, 0, 11, 11, 12, 0, 10, 10, 23, 0, 9, 9, 33, 0, 7, 7, 42, 0, 6, 6, 49, 0, 4, 4, 55, 0, 3, 3, 59, 0,
        12, 12, 0, 12, 11, 11, 12, 12, 10, 10, 23, 12, 9, 9, 33, 12, 7, 7, 42, 12, 6, 6, 49, 12, 4, 4, 55, 12, 3, 3, 59, 12,
        12, 12, 0, 24, 11, 11, 12, 24, 10, 10, 23, 24, 9, 9, 33, 24, 7, 7, 42, 24, 6, 6, 49, 24, 4, 4, 55, 24, 3, 3, 59, 24,
        12, 12, 0, 36, 11, 11, 12, 36, 10, 10, 23, 36, 9, 9, 33, 36, 7, 7, 42, 36, 6, 6, 49, 36, 4, 4, 55, 36, 3, 3, 59, 36
    };
    /**
     * Owning MIDlet; its loopActive and gameRunning flags start and stop the loop, and quit and
     * notifyDestroyed end the app.
     */
    Popeye midlet;
    /**
     * Size of the game area in pixels. Drawn soft keys sit below screenHeight, and applyScreenMode
     * overwrites both per profile.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 176;
    /**
     * Device key codes for the active profile, set by applyScreenMode and matched in mapKeyToFlag.
     */
    public static short keyUp = -1;
    public static short keyDown = -2;
    public static short keyLeft = -3;
    public static short keyRight = -4;
    public static short keyBack = 22;
    public static short keySelect = 21;
    public static short keyFire = -5;
    /**
     * Draw-order indices and eight-int draw commands for at most 26 sprites: each of the four
     * karts adds up to three commands (shadow, boost, kart), and each of the 14 pickups adds one,
     * so 4 × 3 + 14 = 26 and 26 × 8 = 208.
     */
    private int drawOrder[] = new int[26];
    private int drawCommands[] = new int[208];
    /**
     * Number of ints written to drawCommands in this frame, not the number of sprites; drawSprites
     * divides it by 8.
     */
    private int drawCommandCount;
    static GameScreen2 gameWorld;
    static RaceManager stageController;
    /**
     * Step counter for loading state 6, which runs one step per paint; it also marks progress out
     * of 19.
     */
    static int sectionIndex;
    private long introStartTime = 0L;
    /**
     * Start time of the exit logo in state 12; it is reset to 0 before entering that state.
     */
    public static long gameStartTime = 0L;
    /**
     * State of the linear congruential generator in randomInRange.
     */
    static int randomSeed;
    /**
     * Countdown second whose beep has already played, so each second beeps only once;
     * drawStatusBar sets it to -1.
     */
    int lastSecond;
    public static int currentLevel;
    public static int raceNumber;
    private int playerIndex = 0;
    /**
     * Main state machine: 0 init, 1 intro logo, 14 language menu, 4 start splash, 2 splash, 6
     * staged loading, 13 first race frame, 7 race, 10 pause, 8 ranking, 12 exit logo; 5 runs
     * gameWorld.paint.
     */
    public static int gameState = 0;
    static int frameCount;
    /**
     * Held input bits: 1 left, 2 right, 4 up, 8 down, 16 fire or select, 128 back or the right
     * soft key.
     */
    public static int inputFlags = 0;
    static int lastKeyCode = 0;
    static int lastNonZeroKey = 0;
    static int healthBarWidth = 0;
    public static boolean exitRequested = false;
    public static final String soundFiles[] = {
        "/INTRO.mmf", "/BEEPS.mmf", "/BEEPS2.mmf"
    };
    /**
     * One clip per entry of soundFiles, all indexed by the same sound number; a slot stays null if
     * loading that file threw.
     */
    private static AudioClip soundClips[] = new AudioClip[soundFiles.length];
    public static boolean soundsLoaded = false;
    public static boolean soundPlaying[] = new boolean[soundFiles.length];
    public static boolean soundEnabled = true;
    public static boolean soundFullVolume = true;
    /**
     * Sound index that playCurrentSound plays; stopAndReset and the compact-HUD countdown set it
     * to -1.
     */
    public static int pendingSound = 0;
    public static short soundCount = (short)soundFiles.length;
    /**
     * Current left and right soft-key labels; commandAction matches command labels against them,
     * and drawSoftKeyBar prints them.
     */
    public static String softKeyLabels[] = new String[2];
    private Command softKeyCommands[];
    /**
     * Set by pauseGame outside the race, so the next paint of states 2 or 5 restarts sound 0.
     */
    boolean pauseRequested;
    /**
     * HUD values drawn last. drawPlayerPanel redraws a part only when its value has changed, and
     * drawStatusBar sets them all to -1 to force a full redraw.
     */
    private int cachedLap;
    private int cachedPosition;
    private int cachedPowerup;
    private int cachedBarWidth;
    /**
     * rankOrder[place] is the kart index holding that place, rebuilt each race frame by
     * computeRanks.
     */
    public static int rankOrder[] = new int[4];
    private int cachedSlots[];
    /**
     * True only in layout 2, where paint draws the soft-key bar and mapKeyToFlag reads keySelect
     * and keyBack as soft keys.
     */
    public boolean softKeysVisible;
    /**
     * Set by requestRepaint; only such paints advance the state machine, so plain repaint calls
     * from debug code do not step the game.
     */
    public boolean needsRepaint;
    /**
     * Used by updateHoldTimer to spot a change of state or menu screen, which restarts timing
     * instead of measuring a gap.
     */
    int previousGameState;
    int previousMenuIndex;

    public final void drawDebugText(Graphics graphics)
    {
        if(!debugVisible)
            return;
        if(debugText == "")
            return;
        // Paints a black 10-pixel strip across the top; anchor 20 is TOP|LEFT.
        graphics.setFont(Font.getFont(0, 0, 8));
        graphics.setClip(0, 0, screenWidth, 10);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, 10);
        graphics.setColor(200, 200, 255);
        graphics.drawString(debugText, 0, 0, 20);
    }

    public final void startGame()
    {
        // repaint after each step shows the startup progress in the debug strip while debugVisible
        // is set.
        debugText = "thread start1";
        repaint();
        gameThread = new Thread(this);
        debugText = "thread start2";
        repaint();
        // With runInline, run and so the whole game loop execute on the calling thread, and
        // startGame returns only when the loop ends.
        if(runInline)
        {
            run();
        } else
        {
            // loopActive is set before the thread starts so the loop condition already holds on
            // its first check.
            midlet.loopActive = true;
            gameThread.start();
            debugText = "thread start3";
            repaint();
        }
    }

    public final void run()
    {
        debugText = "thread run";
        repaint();
        // gameRunning stops a second run call from starting a second loop over the same shared
        // state.
        if(midlet.gameRunning)
        {
            return;
        } else
        {
            midlet.gameRunning = true;
            gameLoop();
            return;
        }
    }

    /**
     * Each pass forces one synchronous paint, then sleeps for what is left of a 50 ms frame. The
     * loop ends when the midlet clears loopActive or exitRequested is set, and only the exit
     * request destroys the midlet.
     */
    public final void gameLoop()
    {
        long startTime = 0L;
        debugText = "begin game";
        repaint();
        for(midlet.loopActive = true; midlet.loopActive && !exitRequested;)
        {
            long l = System.currentTimeMillis();
            requestRepaint();
            // The sleep fills the frame to 50 ms but never drops below 10 ms, which leaves other
            // threads time to run. For example, a 35 ms paint gives a 15 ms sleep, and a 45 ms
            // paint gives 10 ms.
            long l2 = 50L - (System.currentTimeMillis() - l);
            debugText = "begin game loop " + startTime;
            repaint();
            if(l2 < 10L)
                l2 = 10L;
            try
            {
                Thread.sleep(l2);
                Thread.yield();
            }
            catch(Exception exception) { }
        }

        if(exitRequested)
            midlet.notifyDestroyed();
    }

    public final void playSound(int i)
    {
        // No sound starts while paused in state 10, and indexes outside soundFiles are dropped.
        if(gameState == 10)
            return;
        if(i < 0)
            return;
        if(i >= soundCount)
        {
            return;
        } else
        {
            pendingSound = i;
            playCurrentSound();
            return;
        }
    }

    public final void playCurrentSound()
    {
        if(!soundsLoaded)
            return;
        if(!soundEnabled)
            return;
        // Only one clip plays at a time: every playing clip is stopped first.
        stopSounds();
        try
        {
            // Passes 255 as the first play argument when soundFullVolume is set and 1 otherwise,
            // with 5 as the second. A failing play, including a null clip, is swallowed and leaves
            // soundPlaying unchanged.
            int i = 1;
            if(soundFullVolume)
                i = 255;
            soundClips[pendingSound].play(i, 5);
            soundPlaying[pendingSound] = true;
        }
        catch(Exception exception) { }
    }

    public final void loadSounds()
    {
        // Each file loads on its own, so one failure only leaves its slot empty; soundsLoaded is
        // set even when some clips failed.
        for(short word0 = 0; word0 < soundCount; word0++)
            try
            {
                soundClips[word0] = new AudioClip(1, soundFiles[word0]);
                soundPlaying[word0] = false;
            }
            catch(Exception exception)
            {
                System.out.println("Error initializing songs :" + exception.toString());
            }

        soundsLoaded = true;
    }

    public final void stopSounds()
    {
        try
        {
            // Only clips marked as playing are stopped, and their flags are cleared so later calls
            // skip them.
            for(short word0 = 0; word0 < soundCount; word0++)
                if(soundPlaying[word0])
                {
                    soundClips[word0].stop();
                    soundPlaying[word0] = false;
                }

        }
        catch(Exception exception) { }
    }

    /**
     * Maps soft-key commands to the same bits as the drawn soft keys: the left label sets 16 and
     * the right label sets 128. During the race, state 7, the left command is ignored unless
     * commandsEnabled is set.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        String s = command.getLabel();
        if((gameState != 7 || commandsEnabled) && s.equals(softKeyLabels[0]))
        {
            inputFlags |= 0x10;
            pendingKey = 16;
        }
        if(s.equals(softKeyLabels[1]))
        {
            inputFlags |= 0x80;
            pendingKey = 128;
        }
    }

    GameScreen(Popeye m)
    {
        // false keeps key events flowing to keyPressed and keyReleased rather than suppressing
        // them for polled input.
        super(false);
        softKeyCommands = new Command[2];
        pauseRequested = false;
        cachedSlots = new int[4];
        softKeysVisible = false;
        needsRepaint = false;
        previousGameState = -1;
        previousMenuIndex = -1;
        softKeyLabels[0] = "";
        softKeyLabels[1] = "";
        // Menu geometry is read from screenWidth and screenHeight before applyScreenMode runs, so
        // on first construction it uses the static initial values, 176 by 176. That gives menuTop
        // 176 / 2 - 10 = 78.
        menuWidth = screenWidth;
        menuHeight = screenHeight;
        itemSpacing = 22;
        menuTop = menuWidth / 2 - 10;
        menuFont = Font.getFont(0, 0, 16);
        int i = 0;
        // Finds the widest language name in the menu font, so menuX centres the highlight box on
        // the longest entry.
        for(int j = 0; j < LocalizedText.languageNames.length; j++)
        {
            int k;
            if((k = menuFont.stringWidth(LocalizedText.languageNames[j])) > i)
                i = k;
        }

        menuX = (menuHeight - i) / 2;
        menuFontHeight = menuFont.getHeight();
        // Each array lists the raw codes accepted for one menu action, checked in pollMenuKeys.
        // The canvas's mapped UP, DOWN and FIRE codes come first, with the number keys added as
        // alternatives.
        upKeys = (new int[] {
            getKeyCode(UP), KEY_NUM2
        });
        downKeys = (new int[] {
            getKeyCode(DOWN), KEY_NUM8
        });
        selectKeys = (new int[] {
            -6, getKeyCode(FIRE), KEY_NUM5
        });
        backKeys = (new int[] {
            -7
        });
        midlet = m;
        // The profile has to be applied before setSoftKeys, because layoutType decides whether the
        // labels become Commands or a drawn bar.
        gameState = 0;
        screenMode = 6;
        applyScreenMode();
        setSoftKeys("", "");
        // Only the Command layouts need a listener; layout 2 reads its soft keys through
        // keyPressed.
        if(layoutType != 2)
            setCommandListener(this);
        if(fullScreen)
            setFullScreenMode(true);
        debugText = "canvas constructor";
        repaint();
    }

    public final void applyScreenMode()
    {
        // These flags are reset first, so each profile only has to set what differs. A value not
        // listed in the switch changes only these flags and keeps the previous sizes and key
        // codes.
        compactHud = false;
        useGameActions = false;
        fullScreen = false;
        commandsEnabled = true;
        switch(screenMode)
        {
        case -1: 
            screenWidth = 100;
            screenHeight = 100;
            keyUp = -1;
            keyDown = -6;
            keyLeft = -2;
            keyRight = -5;
            keyBack = -22;
            keySelect = -21;
            keyFire = -20;
            layoutType = 0;
            return;

        case 0:
            screenWidth = 176;
            screenHeight = 162;
            keyUp = -1;
            keyDown = -2;
            keyLeft = -3;
            keyRight = -4;
            keyBack = -6;
            keySelect = -7;
            keyFire = -5;
            layoutType = 0;
            return;

        case 1:
            screenWidth = 176;
            screenHeight = 184;
            keyUp = -1;
            keyDown = -6;
            keyLeft = -2;
            keyRight = -5;
            keyBack = -22;
            keySelect = -21;
            keyFire = -20;
            layoutType = 0;
            useGameActions = true;
            compactHud = true;
            return;

        case 2:
            screenWidth = 128;
            screenHeight = 120;
            keyUp = -1;
            keyDown = -2;
            keyLeft = -3;
            keyRight = -4;
            keyBack = -6;
            keySelect = -7;
            keyFire = -5;
            layoutType = 2;
            fullScreen = false;
            compactHud = true;
            return;

        case 3:
            screenWidth = 120;
            screenHeight = 131;
            keyUp = -1;
            keyDown = -6;
            keyLeft = -2;
            keyRight = -5;
            keyBack = -22;
            keySelect = -21;
            keyFire = -20;
            layoutType = 1;
            return;

        case 4:
            screenWidth = 132;
            screenHeight = 160;
            keyUp = -59;
            keyDown = -60;
            keyLeft = -61;
            keyRight = -62;
            keyBack = -4;
            keySelect = -1;
            keyFire = -26;
            layoutType = 2;
            compactHud = true;
            return;

        case 5:
            screenWidth = 176;
            screenHeight = 184;
            keyUp = -1;
            keyDown = -2;
            keyLeft = -3;
            keyRight = -4;
            keyBack = -22;
            keySelect = -21;
            keyFire = -5;
            layoutType = 0;
            return;

        case 6:
            screenWidth = 176;
            screenHeight = 204;
            keyUp = -1;
            keyDown = -2;
            keyLeft = -3;
            keyRight = -4;
            keyBack = -7;
            keySelect = -6;
            keyFire = -5;
            layoutType = 2;
            fullScreen = true;
            break;
        }
    }

    /**
     * Stores the two soft-key labels. Layouts 0 and 1 replace the old Commands with new ones, with
     * layout 0 using the OK and EXIT types and layout 1 using OK and SCREEN. Layout 2 only stores
     * the labels and turns on the drawn bar.
     */
    final void setSoftKeys(String left, String right)
    {
        if(!commandsEnabled && left == MenuText.spinachKey)
            left = "5:" + MenuText.spinachKey;
        commandUpdates++;
        // Cleared on every call and set again only by layout 2, so switching to a Command layout
        // hides the drawn bar.
        softKeysVisible = false;
        if(layoutType != 2)
        {
            // Returns early when the same label objects are passed again, so commands are not
            // rebuilt when the menu calls this every frame.
            if(left == softKeyLabels[0] && right == softKeyLabels[1])
                return;
            if(softKeyCommands[0] != null)
            {
                removeCommand(softKeyCommands[0]);
                softKeyCommands[0] = null;
            }
            if(softKeyCommands[1] != null)
            {
                removeCommand(softKeyCommands[1]);
                softKeyCommands[1] = null;
            }
        }
        switch(layoutType)
        {
        case 0:
            softKeyLabels[0] = left;
            softKeyCommands[0] = new Command(softKeyLabels[0], Command.OK, 1);
            addCommand(softKeyCommands[0]);
            softKeyLabels[1] = right;
            softKeyCommands[1] = new Command(softKeyLabels[1], Command.EXIT, 2);
            addCommand(softKeyCommands[1]);
            return;

        case 1:
            softKeyLabels[0] = left;
            softKeyLabels[1] = right;
            softKeyCommands[0] = new Command(softKeyLabels[0], Command.OK, 1);
            softKeyCommands[1] = new Command(softKeyLabels[1], Command.SCREEN, 2);
            addCommand(softKeyCommands[0]);
            addCommand(softKeyCommands[1]);
            return;

        case 2:
            softKeyLabels[0] = left;
            softKeyLabels[1] = right;
            softKeysVisible = true;
            break;
        }
    }

    final void clearPauseFlag()
    {
        pauseRequested = false;
    }

    /**
     * serviceRepaints blocks until paint has run, so the game loop's 50 ms timing includes the
     * full frame.
     */
    public final void requestRepaint()
    {
        needsRepaint = true;
        repaint();
        serviceRepaints();
    }

    /**
     * When the canvas is shown again after a hide that paused the game, the game resumes; this
     * only happens when the midlet's delayedStart is set.
     */
    protected final void showNotify()
    {
        if(midlet.delayedStart && Popeye.wasPaused)
        {
            resumeGame();
            Popeye.wasPaused = false;
        }
    }

    /**
     * Forces gameWorld to redraw everything. During the race or pause the game stays in pause
     * state 10, so play continues only from the pause screen; in any other state sound 0 restarts.
     */
    public final void resumeGame()
    {
        gameWorld.needsRedraw = 1;
        if(gameState != 7 && gameState != 10)
            playSoundWithVolume(0, true);
        if(gameState == 7 || gameState == 10)
            gameState = 10;
    }

    /**
     * Pauses when the canvas is hidden and records this in wasPaused for showNotify, but only when
     * the midlet's alternateStart is set.
     */
    protected final void hideNotify()
    {
        if(midlet.alternateStart)
        {
            pauseGame();
            Popeye.wasPaused = true;
        }
    }

    /**
     * Clears held input so no key stays pressed after the pause. In the race it stops sound,
     * switches to pause state 10 and clears the countdown; elsewhere it sets pauseRequested for
     * the next paint.
     */
    public final void pauseGame()
    {
        inputFlags = 0;
        if(gameState == 7 || gameState == 10)
            stopAndReset();
        if(gameState == 7)
        {
            gameState = 10;
            stageController.countdownStart = 0L;
            return;
        } else
        {
            pauseRequested = true;
            return;
        }
    }

    /**
     * Only in midlet mode 3, measures the time between paints. A gap over 777 ms during the race
     * means painting stalled, and the race is paused. The timer restarts whenever the state or the
     * state-5 menu screen changes, and is dropped in states that are not timed.
     */
    public final void updateHoldTimer()
    {
        if(Popeye.mode != 3)
            return;
        long l = 0L;
        if(gameState != 5)
            previousMenuIndex = -1;
        switch(gameState)
        {
        case 0:
        case 1:
        case 2:
        case 4:
        case 12:
        case 14:
        default:
            holdStartTime = -1L;
            return;

        case 3:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 13:
            break;

        case 5:
            // Entering a new menu screen in state 5 only restarts the timer; the time spent
            // changing screens is not measured.
            if(GameScreen2.screenState != previousMenuIndex)
            {
                previousMenuIndex = GameScreen2.screenState;
                holdStartTime = System.currentTimeMillis();
                previousGameState = gameState;
                return;
            }
            break;
        }
        if(gameState != previousGameState)
        {
            holdStartTime = System.currentTimeMillis();
            previousGameState = gameState;
            return;
        }
        if(holdStartTime == -1L)
        {
            holdStartTime = System.currentTimeMillis();
            previousGameState = gameState;
            return;
        }
        long l1;
        // For example, paints at 1000 ms and 1900 ms give a 900 ms gap, which pauses a running
        // race. A 50 ms gap only moves the timer forward.
        if((l1 = System.currentTimeMillis() - holdStartTime) > 777L && gameState == 7)
            pauseGame();
        holdStartTime = System.currentTimeMillis();
        previousGameState = gameState;
        if(gameState == 5)
            previousMenuIndex = GameScreen2.screenState;
    }

    public final void paint(Graphics g)
    {
        // The hold timer runs on every paint, including plain repaints, so debug repaints also
        // count as frames for the stall check.
        updateHoldTimer();
        if(needsRepaint)
        {
            updateState(g);
            needsRepaint = false;
        }
        if(softKeysVisible)
            drawSoftKeyBar(g);
        drawDebugText(g);
        g.setColor(0, 0, 0);
    }

    /**
     * Draws the two soft-key labels in the strip just below the game area: left-aligned on the
     * left (anchor 20, TOP|LEFT) and right-aligned on the right (anchor 24, TOP|RIGHT). Screens
     * shorter than 146 pixels get an 8-pixel grey strip with text raised by 1; others get a
     * 16-pixel black one.
     */
    public final void drawSoftKeyBar(Graphics graphics)
    {
        graphics.setFont(Font.getFont(0, 0, 8));
        int i = 16;
        int j = 0;
        if(screenHeight < 146)
        {
            i = 8;
            j = -1;
        }
        graphics.setClip(0, screenHeight, screenWidth, i);
        if(i == 16)
            graphics.setColor(0, 0, 0);
        if(i == 8)
            graphics.setColor(160, 160, 160);
        // The fill is always 16 pixels tall, but the clip set above limits it to the strip height.
        graphics.fillRect(0, screenHeight, screenWidth, 16);
        if(i == 16)
            graphics.setColor(200, 200, 255);
        if(i == 8)
            graphics.setColor(0, 0, 100);
        graphics.drawString(softKeyLabels[0], 0, screenHeight + j, 20);
        if(i == 16)
            graphics.setColor(255, 200, 200);
        if(i == 8)
            graphics.setColor(100, 0, 0);
        graphics.drawString(softKeyLabels[1], screenWidth, screenHeight + j, 24);
    }

    /**
     * Advances the state machine by one step per forced paint. Each case draws its screen and may
     * pick the next state, which then runs on the following frame; state 13 is the one exception
     * and falls straight into 7.
     */
    private void updateState(Graphics graphics)
    {
        currentGraphics = graphics;
        switch(gameState)
        {
        case 0:
            // Releases cached images and builds a new race controller and menu world; logoScroll
            // starts at the right edge so the logo scrolls in.
            ImageCache.reset();
            stageController = new RaceManager();
            gameWorld = new GameScreen2(this);
            gameWorld.logoScroll = screenWidth;
            gameState = 1;
            return;

        case 1:
            if(introStartTime == 0L)
                introStartTime = System.currentTimeMillis();
            gameWorld.paintLogo(graphics, true);
            ImageCache.loadImage(ImageCache.kartRacingId);
            ImageCache.loadImage(ImageCache.popeyeLogosId);
            ImageCache.loadImage(ImageCache.titleGraphicId);
            long l;
            // The intro stays up until the logo scroll finishes or 9 seconds pass, then moves on
            // to the language menu, state 14.
            if((l = System.currentTimeMillis() - introStartTime) <= 9000L && gameWorld.scrollFinished == false)
                break;
            gameState = 14;
            try
            {
                String s = "NONE";
                if(s.equals("NONE"))
                    gameState = 14;
                if(!s.equals("English"))
                {
                    if(s.equals("French"))
                    {
                        System.out.println("French Override");
                        languageSelector.loadLanguage(1);
                        LocalizedText.applyLabels(gameWorld);
                        gameState = 4;
                        break;
                    }
                    if(s.equals("Italian"))
                    {
                        System.out.println("Italian Override");
                        languageSelector.loadLanguage(2);
                        LocalizedText.applyLabels(gameWorld);
                        gameState = 4;
                        break;
                    }
                    if(s.equals("German"))
                    {
                        System.out.println("German Override");
                        languageSelector.loadLanguage(1);
                        LocalizedText.applyLabels(gameWorld);
                        gameState = 4;
                        break;
                    }
                    if(s.equals("Spanish"))
                    {
                        System.out.println("Spanish Override");
                        languageSelector.loadLanguage(1);
                        LocalizedText.applyLabels(gameWorld);
                        gameState = 4;
                        break;
                    }
                } else
                {
                    System.out.println("English Override");
                    languageSelector.loadLanguage(0);
                    LocalizedText.applyLabels(gameWorld);
                    gameState = 4;
                }
            }
            catch(Exception exception)
            {
                gameState = 14;
            }
            return;

        case 2:
            gameWorld.paintSplash(graphics);
            // A pause requested outside the race only restarts the title music here.
            if(pauseRequested)
            {
                playSoundWithVolume(0, true);
                pauseRequested = false;
                return;
            }
            break;

        case 4:
            // The splash start time is recorded here so that gameWorld can time the splash shown
            // in state 2.
            gameState = 2;
            playSoundWithVolume(0, true);
            GameScreen2.splashStartTime = System.currentTimeMillis();
            return;

        case 5:
            System.gc();
            gameWorld.clearScores();
            stageController.render(graphics);
            sectionIndex = 0;
            gameWorld.paint(graphics);
            if(pauseRequested)
            {
                playSoundWithVolume(0, true);
                pauseRequested = false;
                return;
            }
            break;

        case 6:
            System.gc();
            System.err.println("section=" + sectionIndex);
            // Loading is spread over one step per frame so each paint does a bounded amount of
            // work. It starts by reading the chosen race, level and racer, then frees images, sets
            // up and runs the race controller, loads each sprite and HUD image, and stops sound.
            // Step 19 moves on to state 13.
            switch(sectionIndex)
            {
            case 0:
                for(int j = 0; j < 4; j++)
                    cachedSlots[j] = -1;

                raceNumber = gameWorld.getScore();
                currentLevel = gameWorld.getLevel();
                playerIndex = GameScreen2.selection;
                break;

            case 1:
                // Shows the title graphic on a dark blue background while loading continues;
                // anchor 3 centres it on both axes.
                clearScreen(graphics);
                graphics.setColor(0x070084);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                ImageCache.loadImage(ImageCache.titleGraphicId);
                graphics.drawImage(ImageCache.images[ImageCache.titleGraphicId], screenWidth >> 1, screenHeight >> 1, 3);
                break;

            case 2:
                ImageCache.reset();
                break;

            case 3:
                stageController.setup(playerIndex, raceNumber, currentLevel);
                break;

            case 4:
                stageController.begin();
                break;

            case 5:
                stageController.end();
                break;

            case 7:
                ImageCache.loadImage(ImageCache.sprRacersId);
                break;

            case 8:
                ImageCache.loadImage(ImageCache.powerups2Id);
                break;

            case 9:
                ImageCache.loadImage(ImageCache.powerupsId);
                break;

            case 10:
                ImageCache.loadImage(ImageCache.stripId + currentLevel);
                break;

            case 11:
                ImageCache.loadImage(ImageCache.countdownGraphicId);
                break;

            case 12:
                ImageCache.loadImage(ImageCache.interfaceGraphicId);
                break;

            case 13:
                ImageCache.loadImage(ImageCache.interfaceBarId);
                break;

            case 14:
                ImageCache.loadImage(ImageCache.interfaceElementsId);
                break;

            case 15:
                ImageCache.loadImage(ImageCache.roadId + currentLevel);
                RenderTables.reset();
                break;

            case 16:
                stopAndReset();
                break;

            case 19:
                gameState = 13;
                break;
            }
            // After the first two steps a progress bar shows sectionIndex out of 19.
            if(sectionIndex > 1)
                gameWorld.drawProgressBar(graphics, sectionIndex, 19);
            sectionIndex++;
            return;

        case 13:
            // Draws the sky and the full HUD once, then drops straight into the first race frame
            // and arms the countdown timer.
            renderFrame(graphics);
            gameState = 7;
            needsTimerStart = true;
            // fall through

        case 7:
            // The back key pauses only when no countdown is running, and inputFlags is cleared so
            // that key does not carry into the pause screen.
            if((inputFlags & 0x80) == 128 && stageController.countdownStart == 0L)
            {
                inputFlags = 0;
                GameScreen2.menuIndex = 0;
                gameState = 10;
                return;
            }
            for(int k = 0; k < pickups.length; k++)
            {
                if(pickups[k] == null)
                    continue;
                pickups[k].update();
            }

            // Race order: update pickups and karts, draw the ground and the scrolling strip, rank
            // the karts, redraw changed HUD parts, then draw the sorted sprites.
            stageController.tick();
            RenderTables.drawBackground(graphics);
            drawScrollingBackground(graphics);
            computeRanks();
            drawPlayerPanel(graphics);
            drawSprites(graphics);
            if(needsTimerStart)
            {
                stageController.countdownStart = System.currentTimeMillis();
                needsTimerStart = false;
            }
            if(stageController.countdownStart != 0L)
            {
                int k1;
                // Seconds since the countdown began. Values 0 to 2 show a number and beep with
                // clip 1, and 3 shows GO with clip 2; after that the countdown ends. On compact
                // HUD profiles no beep plays.
                if((k1 = (int)(System.currentTimeMillis() - stageController.countdownStart) / 1000) > 3)
                {
                    stageController.countdownStart = 0L;
                } else
                {
                    if(k1 != lastSecond)
                    {
                        if(k1 < 3)
                            if(!compactHud)
                                playSoundWithVolume(1, false);
                            else
                                pendingSound = -1;
                        else
                        if(!compactHud)
                            playSoundWithVolume(2, false);
                        else
                            pendingSound = -1;
                        lastSecond = k1;
                    }
                    // Doubling turns the second into an index of the x and width pairs in
                    // digitMetrics. For second 1 that is index 2: x 16 and width 16. The clip then
                    // starts at (176 - 16) >> 1 = 80, and the sheet is drawn at 80 - 16 = 64, so
                    // only the second frame shows.
                    k1 <<= 1;
                    int i2 = screenWidth - digitMetrics[k1 + 1] >> 1;
                    setClipArea(graphics, i2, 0, digitMetrics[k1 + 1], screenHeight);
                    graphics.drawImage(ImageCache.images[ImageCache.countdownGraphicId], i2 - digitMetrics[k1], RenderTables.groundY - 16, 0);
                }
            }
            // A zero countdownTicks means no finish count is running. Otherwise it is decremented
            // each frame, and when it reaches zero the race ends and the ranking screen follows.
            if(stageController.countdownTicks == 0 || --stageController.countdownTicks != 0)
                break;
            gameWorld.reset();
            gameState = 8;
            return;

        case 8:
            // Frees the racer sprites before the ranking screen; sectionIndex is reset so the next
            // race loads from step 0.
            releaseMemory();
            sectionIndex = 0;
            gameWorld.paintRanking(graphics);
            break;

        case 10:
            // interfaceElements is freed while paused. When paintPause sets the state back to 7,
            // it is loaded again and the HUD is redrawn in full before play resumes.
            ImageCache.unloadImage(ImageCache.interfaceElementsId);
            gameWorld.paintPause(graphics);
            if(gameState == 7)
            {
                ImageCache.loadImage(ImageCache.interfaceElementsId);
                clearScreen(graphics);
                renderFrame(graphics);
                gameWorld.setSoftKeys(graphics, MenuText.spinachKey, MenuText.pauseKey);
                pauseRequested = false;
                return;
            }
            break;

        case 12:
            if(gameStartTime == 0L)
                gameStartTime = System.currentTimeMillis();
            gameWorld.paintLogo(graphics, false);
            System.currentTimeMillis();
            // The exit logo ends the app once its scroll finishes.
            if(gameWorld.scrollFinished)
            {
                midlet.quit();
                return;
            }
            break;

        case 14:
            // Labels follow the highlighted language. Repeated calls with unchanged labels return
            // early in setSoftKeys.
            setSoftKeys(LocalizedText.selectLabels[selectedIndex], LocalizedText.exitLabels[selectedIndex]);
            int i1 = pollMenuKeys();
            // While a scroll or wrap animation runs, each frame draws one step of it.
            if(scrollDown || scrollUp || wrapUp || wrapDown)
            {
                drawMenu(graphics);
                setSoftKeys(LocalizedText.selectLabels[selectedIndex], LocalizedText.exitLabels[selectedIndex]);
            }
            // Select (1), or a language already chosen, loads the highlighted language and goes to
            // the splash. Back (2), or introSkipped, goes to the exit logo; otherwise the menu is
            // drawn again.
            if(!languagesLoaded && i1 != 1)
            {
                if(!introSkipped && i1 != 2)
                {
                    drawMenu(graphics);
                    break;
                }
                setSoftKeys("", "");
                gameStartTime = 0L;
                gameWorld.scrollFinished = false;
                gameState = 12;
                break;
            }
            System.out.println("loading languages");
            languageSelector.loadLanguage(selectedIndex);
            LocalizedText.applyLabels(gameWorld);
            setSoftKeys("", "");
            gameState = 4;
            break;
        }
    }

    /**
     * Resets the clip, fills the sky above groundY, and draws the static HUD and its current
     * values.
     */
    public final void renderFrame(Graphics graphics)
    {
        clearScreen(graphics);
        graphics.setColor(0, 168, 255);
        graphics.fillRect(0, 0, screenWidth, RenderTables.groundY);
        drawStatusBar();
    }

    final void releaseMemory()
    {
        ImageCache.unloadImage(ImageCache.sprRacersId);
        System.gc();
    }

    /**
     * Keeps the raw code for menu polling and ORs the mapped bit into inputFlags, so several
     * directions can be held at once.
     */
    public final void keyPressed(int i)
    {
        pendingKey = i;
        lastKeyCode = i;
        if(lastKeyCode != 0)
            lastNonZeroKey = lastKeyCode;
        inputFlags |= mapKeyToFlag(i);
    }

    /**
     * Returns a single input bit for a key code, or 0. Number keys 2, 4, 5, 6 and 8 are matched
     * first, then the drawn soft keys, then game actions on profiles that use them, then the
     * profile's own key codes. The first match wins.
     */
    public final int mapKeyToFlag(int i)
    {
        int j = 0;
        switch(i)
        {
        default:
            if(softKeysVisible && i == keySelect)
                return 16;
            if(softKeysVisible && i == keyBack)
                return 128;
            if(useGameActions)
            {
                switch(getGameAction(i))
                {
                default:
                    break;

                case LEFT:
                    return 1;

                case RIGHT:
                    return 2;

                case UP:
                    return 4;

                case DOWN:
                    return 8;

                case FIRE:
                    return 16;
                }
            }
            if(i == keyFire)
                return 16;
            if(i == keyLeft)
                return 1;
            if(i == keyRight)
                return 2;
            if(i == keyDown)
                return 8;
            if(i == keyUp)
                return 4;
            return 0;

        case KEY_NUM5:
            return 16;

        case KEY_NUM4:
            return 1;

        case KEY_NUM6:
            return 2;

        case KEY_NUM8:
            return 8;

        case KEY_NUM2:
            return 4;
        }
    }

    public final void keyReleased(int i)
    {
        lastKeyCode = 0;
        // 511 minus a single bit clears just that bit among the low nine. For example, releasing
        // fire gives 511 - 16 = 495, which clears bit 16 and keeps the other held directions.
        inputFlags &= 511 - mapKeyToFlag(i);
    }

    /**
     * Draws the text 1 pixel left and 1 down in black, then in colour k on top, for a drop shadow.
     * Anchor 0 is treated as TOP|LEFT.
     */
    public static final void drawOutlinedText(Graphics graphics, String s, int i, int j, int k)
    {
        graphics.setColor(0x000000);
        graphics.drawString(s, i - 1, j + 1, 0);
        graphics.setColor(k);
        graphics.drawString(s, i, j, 0);
    }

    public final void drawScrollingBackground(Graphics graphics)
    {
        clearScreen(graphics);
        int i;
        // Bits 23 and up of cameraPos give the strip's scroll position, and the low 8 bits of that
        // wrap it inside the 256-pixel strip. A second copy fills the gap on the right. For
        // example, 300 & 0xff = 44 draws at -44, and the copy at 212 is skipped because that is
        // past a 176-pixel screen.
        int j = -((i = RenderTables.cameraPos >> 23) & 0xff);
        graphics.drawImage(ImageCache.images[ImageCache.stripId + currentLevel], j, RenderTables.groundY - 16, 0);
        if((j += 256) < screenWidth)
            graphics.drawImage(ImageCache.images[ImageCache.stripId + currentLevel], j, RenderTables.groundY - 16, 0);
    }

    /**
     * Redraws only the HUD parts whose values changed since the last draw: health bar, powerup
     * icon, lap, position and the four rank icons. Each part is drawn by clipping to its box and
     * offsetting a sheet so the wanted cell lands in that box. Nothing is drawn while the player's
     * kart is not in state 0.
     */
    private void drawPlayerPanel(Graphics graphics)
    {
        Kart kart;
        if((kart = RaceManager.karts[playerIndex]).state == 0)
        {
            if(healthBarWidth != cachedBarWidth)
            {
                // The bar image fills healthBarWidth pixels from x 16, and the background graphic
                // covers the rest of the 29-pixel slot. For example, a width of 20 shows bar from
                // 16 to 36 and background from 36 to 45.
                setClipArea(graphics, 16, 11, healthBarWidth, 6);
                graphics.drawImage(ImageCache.images[ImageCache.interfaceBarId], 16, 11, 0);
                setClipArea(graphics, 16 + healthBarWidth, 11, 29 - healthBarWidth, 6);
                graphics.drawImage(ImageCache.images[ImageCache.interfaceGraphicId], 0, 6, 0);
                cachedBarWidth = healthBarWidth;
            }
            if(cachedPowerup != kart.powerupType)
            {
                setClipArea(graphics, 4, 22, 16, 16);
                cachedPowerup = kart.powerupType;
                if(kart.powerupType != 0)
                {
                    // Powerup icons sit 16 pixels apart from x 56 in the elements sheet, starting
                    // at powerupType 5. The left soft key appears only while a powerup is held.
                    int j = kart.powerupType - 5;
                    graphics.drawImage(ImageCache.images[ImageCache.interfaceElementsId], 4 - (56 + (j << 4)), 22, 0);
                    gameWorld.setSoftKeys(graphics, MenuText.spinachKey, MenuText.pauseKey);
                } else
                {
                    gameWorld.setSoftKeys(graphics, "", MenuText.pauseKey);
                    graphics.drawImage(ImageCache.images[ImageCache.interfaceGraphicId], 0, 6, 0);
                }
            }
            int k;
            // When the kart's lap equals the leader's lap count, the previous number is shown
            // instead.
            if((k = kart.lap) == stageController.leaderLap)
                k = stageController.leaderLap - 1;
            if(k != cachedLap)
            {
                setClipArea(graphics, 20, 24, 14, 12);
                // Lap and position digits are 14-pixel cells, so cell k sits at sheet x k × 14.
                // For lap 2 the sheet is drawn at 20 - 28 = -8, which puts x 28 to 42 into the
                // clip at 20 to 34.
                graphics.drawImage(ImageCache.images[ImageCache.interfaceElementsId], 20 - k * 14, 24, 0);
                cachedLap = k;
            }
            if(cachedPosition != kart.position)
            {
                cachedPosition = kart.position;
                setClipArea(graphics, 36, 24, 14, 12);
                graphics.drawImage(ImageCache.images[ImageCache.interfaceElementsId], 36 - cachedPosition * 14, 24, 0);
            }
            int l = 55;
            int k1;
            // Four 16-pixel slots from x 55. The first rankCount slots show the race controller's
            // rankIds, and the rest show live places from rankOrder; the icon for kart id n sits
            // at sheet x 120 + 16n.
            for(k1 = 0; k1 < stageController.rankCount; k1++)
            {
                if(cachedSlots[k1] != stageController.rankIds[k1])
                {
                    cachedSlots[k1] = stageController.rankIds[k1];
                    setClipArea(graphics, l, 0, 16, screenHeight);
                    graphics.drawImage(ImageCache.images[ImageCache.interfaceElementsId], l - 120 - (stageController.rankIds[k1] << 4), 22, 0);
                }
                l += 16;
            }

            for(; k1 < 4; k1++)
            {
                if(cachedSlots[k1] != rankOrder[k1])
                {
                    cachedSlots[k1] = rankOrder[k1];
                    setClipArea(graphics, l, 0, 16, screenHeight);
                    graphics.drawImage(ImageCache.images[ImageCache.interfaceElementsId], l - 120 - (rankOrder[k1] << 4), 22, 0);
                }
                l += 16;
            }

        }
    }

    /**
     * Collects draw commands for every kart and active pickup relative to the player's track
     * position, sorts them by depth key and draws each one clipped to its own box.
     * drawCommandCount is reset each frame, so commands never carry over.
     */
    private void drawSprites(Graphics graphics)
    {
        drawCommandCount = 0;
        int playerTrack = RaceManager.karts[RaceManager.playerIndex].trackPos;
        for(int j = 0; j < 4; j++)
        {
            Kart kart;
            int distance = (kart = RaceManager.karts[j]).trackPos - playerTrack;
            int x = kart.xPos >> 16;
            if(kart.state == 5)
            {
                int elapsed;
                // Spin-out lasts one second. Frames 4, 5 and 6 each show for 256 ms, nothing is
                // drawn from 768 ms on, and after 1000 ms the kart returns to state 0 with its x
                // position and velocity cleared.
                if((elapsed = (int)(System.currentTimeMillis() - kart.stateStart)) > 1000)
                {
                    kart.state = 0;
                    kart.xPos = 0;
                    kart.velocity = 0;
                } else
                {
                    int type;
                    if((type = 4 + (elapsed >> 8)) < 7)
                        addSprite(x, 0, distance, type, -1, 0, ImageCache.powerups2Id);
                }
            } else
            {
                int frame;
                if(kart.state == 4)
                {
                    // In state 4 the frame is taken from a 64 ms clock and cycles 0, 1, 2, 1.
                    // Otherwise the steering direction picks frame 2, 1 or 0.
                    if((frame = (int)(System.currentTimeMillis() >> 6) & 3) == 3)
                        frame = 1;
                } else
                if(kart.steerDir > 0)
                    frame = 2;
                else
                if(kart.steerDir < 0)
                    frame = 1;
                else
                    frame = 0;
                // Shadow, boost and kart are added in that order. The bubble sort swaps only on a
                // strictly greater key, so commands with equal keys keep this order and the kart
                // is drawn last.
                addSprite(x, 0, distance + 1, 1, -1, 0, ImageCache.sprRacersId);
                if(kart.boostUntil != 0L)
                    addSprite(x, 0, distance + 2, 8, -1, 0, ImageCache.powerupsId);
                addSprite(x, kart.jumpHeight >> 16, distance, 7, j, frame, ImageCache.sprRacersId);
            }
        }

        for(int index = 0; index < pickups.length; index++)
            if(pickups[index] != null && pickups[index].state != 0)
            {
                int distance = pickups[index].targetTrack - playerTrack;
                int frame = pickups[index].itemType - 5;
                addSprite(pickups[index].targetX >> 16, 0, distance, pickups[index].blink, -1, frame, pickups[index].animation);
            }

        // Each command is eight ints, so the sprite count is the int count divided by 8.
        int count = drawCommandCount >> 3;
        sortDrawOrder(count);
        for(int index = 0; index < count; index++)
        {
            // Skips the depth key at offset 0 and reads the clip box, image index and draw
            // position in order.
            int field = (drawOrder[index] << 3) + 1;
            graphics.setClip(drawCommands[field++], drawCommands[field++], drawCommands[field++], drawCommands[field++]);
            graphics.drawImage(ImageCache.images[drawCommands[field++]], drawCommands[field++], drawCommands[field], 0);
        }

    }

    static final int randomInRange(int i, int j)
    {
        int k;
        // Returns i plus the new seed modulo (j - i). A negative remainder that makes the sum
        // negative draws again, so with i = 0 the result lies in 0 to j - 1. j equal to i divides
        // by zero.
        int l = j - i;
        // linear congruential step, repeated until the result is not negative
        do
        {
            randomSeed *= 5;
            randomSeed += 752953821;
        } while((k = i + randomSeed % l) < 0);
        return k;
    }

    /**
     * clipRect with the same rectangle right after setClip leaves exactly that rectangle as the
     * clip.
     */
    static final void setClipArea(Graphics graphics, int i, int j, int k, int l)
    {
        graphics.setClip(i, j, k, l);
        graphics.clipRect(i, j, k, l);
    }

    /**
     * Only resets the clip to the whole game area; no pixels are cleared.
     */
    public static final void clearScreen(Graphics graphics)
    {
        setClipArea(graphics, 0, 0, screenWidth, screenHeight);
    }

    final void playSoundWithVolume(int i, boolean flag)
    {
        soundFullVolume = flag;
        playSound(i);
    }

    final void stopAndReset()
    {
        stopSounds();
        pendingSound = -1;
    }

    /**
     * Fills drawOrder with command indices sorted ascending by each command's depth key, using a
     * bubble sort that repeats full passes until one pass makes no swap. Equal keys keep insertion
     * order, and with zero or one command drawOrder[0] is just set to 0.
     */
    private void sortDrawOrder(int i)
    {
        if(i > 1)
        {
            for(int j1 = 0; j1 < i; j1++)
                drawOrder[j1] = j1;

            i--;
            int j;
            do
            {
                j = 0;
                for(int k = 0; k < i; k++)
                {
                    if(drawCommands[drawOrder[k] << 3] > drawCommands[drawOrder[k + 1] << 3])
                    {
                        int l = drawOrder[k];
                        drawOrder[k] = drawOrder[k + 1];
                        drawOrder[k + 1] = l;
                        j = 1;
                    }
                }

            } while(j == 1);
        } else
        {
            drawOrder[0] = 0;
        }
    }

    // each draw command takes 8 ints: depth, clip x, y, width, height, image index, draw x, draw y
    private void addSprite(int x, int lift, int distance, int type, int row, int frame, int image)
    {
        // Projects one sprite and appends an eight-int command. spriteData holds 32 shorts per
        // type, 8 scales of 4, so type << 5 is where the type's rows start. Distances below -1024
        // wrap forward by one track length, and only -999 to 4095 is drawn; anything else adds no
        // command.
        int data = type << 5;
        if(distance < -1024)
            distance += RenderTables.trackLength;
        if(distance > -1000 && distance < 4096)
        {
            int screenX;
            int screenY;
            if(distance >= 0)
            {
                // Ahead of the player, the distance is mapped through angleTable. Index 0x3ff -
                // (distance >> 2) stays in 0 to 1023 for distances up to 4095, and the table value
                // becomes the new depth key.
                distance = RenderTables.angleTable[0x3ff - (distance >> 2)];
                // Addition binds before &, so this adds (31 - (key >> 5)) rounded down to a
                // multiple of 4, which picks one of the 8 scale rows. A key of 1000 gives 0, the
                // nearest scale; a key of 100 gives 28, the farthest scale 7.
                data += 31 - (distance >> 5) & 0xfffc;
                // The key divided by 22 gives the screen row below groundY. For example, 1000
                // gives row 45, where scaleTable and offsetTable give the lateral scale and
                // centre.
                screenY = distance / 22;
                screenX = (x * RenderTables.scaleTable[screenY] >> 16) + RenderTables.offsetTable[screenY];
            } else
            {
                // Behind the player, the row grows below 48 as distance falls, for example -80
                // gives 58. The nearest scale is used, and the horizontal offset is fixed at
                // offsetTable[47].
                screenY = 48 - (distance >> 3);
                screenX = (x * RenderTables.scaleTable[screenY] >> 16) + RenderTables.offsetTable[47];
            }
            screenY += RenderTables.groundY;
            short width = spriteData[data++];
            short height = spriteData[data++];
            // Sprites are centred on x. Shadows, type 1, are centred vertically on the ground
            // point, and other sprites stand on it; lift raises either one.
            screenX -= width >> 1;
            if(type == 1)
            {
                screenY -= height >> 1;
                screenY -= lift;
            } else
            {
                screenY -= height;
                screenY -= lift;
            }
            drawCommands[drawCommandCount++] = distance;
            drawCommands[drawCommandCount++] = screenX;
            drawCommands[drawCommandCount++] = screenY;
            drawCommands[drawCommandCount++] = width;
            drawCommands[drawCommandCount++] = height;
            // The draw position moves back by the sheet position of this scale's first frame, so
            // that frame lands in the clip box. Kart rows then step down by row × height and
            // across by frame × width, while pickups, type 0, step only across.
            screenX -= spriteData[data++];
            screenY -= spriteData[data];
            drawCommands[drawCommandCount++] = image;
            if(row != -1)
            {
                screenX -= frame * width;
                screenY -= row * height;
            } else
            if(type == 0)
                screenX -= width * frame;
            drawCommands[drawCommandCount++] = screenX;
            drawCommands[drawCommandCount++] = screenY;
        }
    }

    /**
     * Gives each kart a place equal to the number of karts with a larger absPos. A tie takes the
     * next free place, so the lower kart index wins. For example, two leaders level on absPos get
     * places 0 and 1. rankOrder then maps each place back to its kart.
     */
    private void computeRanks()
    {
        boolean taken[] = new boolean[4];
        for(int i = 0; i < 4; i++)
            taken[i] = false;

        for(int j = 0; j < 4; j++)
        {
            Kart kart;
            (kart = RaceManager.karts[j]).position = 0;
            for(int k = 0; k < 4; k++)
                if(j != k && kart.absPos < RaceManager.karts[k].absPos)
                    kart.position++;

            for(; taken[kart.position]; kart.position++);
            taken[kart.position] = true;
            rankOrder[kart.position] = j;
        }

    }

    /**
     * Draws the static race HUD through currentGraphics, so it must run inside updateState: the
     * sky band from y 38 down to the top of the strip, the interface graphic and the 64-pixel rank
     * area at x 55. It then sets every cached HUD value to -1, so the following drawPlayerPanel
     * redraws all parts.
     */
    private void drawStatusBar()
    {
        Graphics graphics;
        clearScreen(graphics = currentGraphics);
        graphics.setColor(0, 168, 255);
        graphics.fillRect(0, 38, screenWidth, (RenderTables.groundY - 16) - 38);
        graphics.drawImage(ImageCache.images[ImageCache.interfaceGraphicId], 0, 6, 0);
        graphics.setClip(55, 0, 64, screenHeight);
        graphics.drawImage(ImageCache.images[ImageCache.interfaceElementsId], -129, 6, 0);
        cachedLap = -1;
        cachedPosition = -1;
        cachedPowerup = -1;
        lastSecond = -1;
        cachedBarWidth = -1;
        for(int i = 0; i < 4; i++)
            cachedSlots[i] = -1;

        drawPlayerPanel(graphics);
        gameWorld.setSoftKeys(graphics, MenuText.spinachKey, MenuText.pauseKey);
    }

    /**
     * Returns 1 for a select key and 2 for a back key, and 0 otherwise. Up and down start a scroll
     * animation, or a wrap at either end, then clear pendingKey. Keys are ignored while an
     * animation runs, and select or back leave pendingKey set.
     */
    public final int pollMenuKeys()
    {
        if(scrollDown || scrollUp || wrapUp || wrapDown)
            return 0;
        if(pendingKey == 0)
            return 0;
        for(int i = 0; i < upKeys.length; i++)
            if(upKeys[i] == pendingKey)
            {
                if(selectedIndex > 0)
                    scrollUp = true;
                else
                    wrapUp = true;
                pendingKey = 0;
                return 0;
            }

        for(int j = 0; j < downKeys.length; j++)
            if(downKeys[j] == pendingKey)
            {
                if(selectedIndex < LocalizedText.languageNames.length - 1)
                    scrollDown = true;
                else
                    wrapDown = true;
                pendingKey = 0;
                return 0;
            }

        for(int k = 0; k < selectKeys.length; k++)
            if(selectKeys[k] == pendingKey)
                return 1;

        for(int l = 0; l < backKeys.length; l++)
            if(backKeys[l] == pendingKey)
                return 2;

        return 0;
    }

    /**
     * Draws the language list centred on the highlight box, showing the selection and up to two
     * names on each side with fading greys. Each call moves any running animation one step, and
     * arrows mark where more entries lie above or below.
     */
    public final void drawMenu(Graphics graphics)
    {
        try
        {
            graphics.setFont(menuFont);
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xffffff);
            // The white and black round rects form a 1-pixel outlined highlight box at menuTop.
            // Its width is menuHeight minus the insets on both sides, and names are centred at
            // menuHeight / 2 with anchor 17, TOP|HCENTER.
            graphics.fillRoundRect(menuX - 15, menuTop - 2, menuHeight - 2 * (menuX - 15), menuFontHeight + 2, 10, 10);
            graphics.setColor(0x000000);
            graphics.fillRoundRect(menuX - 14, menuTop - 1, menuHeight - 2 * (menuX - 14), menuFontHeight, 10, 10);
            if(scrollUp)
            {
                // A one-item scroll moves 4 pixels per frame. With itemSpacing 22, offsets 0 to 20
                // are drawn over six frames, and the seventh call changes selectedIndex and ends
                // the animation.
                if(scrollOffset >= itemSpacing)
                {
                    scrollOffset = 0;
                    scrollUp = false;
                    selectedIndex--;
                } else
                {
                    int l = menuTop - selectedIndex * itemSpacing + scrollOffset;
                    for(int j2 = 0; j2 < LocalizedText.languageNames.length; j2++)
                    {
                        if(j2 == selectedIndex)
                            graphics.setColor(255 - 4 * scrollOffset, 255 - 4 * scrollOffset, 255 - 4 * scrollOffset);
                        if(j2 - selectedIndex == -1)
                            graphics.setColor(167 + 4 * scrollOffset, 167 + 4 * scrollOffset, 167 + 4 * scrollOffset);
                        if(j2 - selectedIndex == 1)
                            graphics.setColor(167 - 4 * scrollOffset, 167 - 4 * scrollOffset, 167 - 4 * scrollOffset);
                        if(j2 - selectedIndex == -2)
                            graphics.setColor(79 + 4 * scrollOffset, 79 + 4 * scrollOffset, 79 + 4 * scrollOffset);
                        if(j2 - selectedIndex == 2)
                        {
                            int i5;
                            if((i5 = 79 - 4 * scrollOffset) < 0)
                                i5 = 0;
                            graphics.setColor(i5, i5, i5);
                        }
                        if(Math.abs(j2 - selectedIndex) <= 2)
                            graphics.drawString(LocalizedText.languageNames[j2], menuHeight / 2, l + j2 * itemSpacing, 17);
                    }

                    scrollOffset += 4;
                }
            }
            if(scrollDown)
            {
                if(scrollOffset >= itemSpacing)
                {
                    scrollOffset = 0;
                    scrollDown = false;
                    selectedIndex++;
                } else
                {
                    int i1 = menuTop - selectedIndex * itemSpacing - scrollOffset;
                    for(int k2 = 0; k2 < LocalizedText.languageNames.length; k2++)
                    {
                        if(k2 == selectedIndex)
                            graphics.setColor(255 - 4 * scrollOffset, 255 - 4 * scrollOffset, 255 - 4 * scrollOffset);
                        if(k2 - selectedIndex == 1)
                            graphics.setColor(167 + 4 * scrollOffset, 167 + 4 * scrollOffset, 167 + 4 * scrollOffset);
                        if(k2 - selectedIndex == -1)
                            graphics.setColor(167 - 4 * scrollOffset, 167 - 4 * scrollOffset, 167 - 4 * scrollOffset);
                        if(k2 - selectedIndex == 2)
                            graphics.setColor(79 + 4 * scrollOffset, 79 + 4 * scrollOffset, 79 + 4 * scrollOffset);
                        if(k2 - selectedIndex == -2)
                        {
                            int j5;
                            if((j5 = 79 - 4 * scrollOffset) < 0)
                                j5 = 0;
                            graphics.setColor(j5, j5, j5);
                        }
                        if(Math.abs(k2 - selectedIndex) <= 2)
                            graphics.drawString(LocalizedText.languageNames[k2], menuHeight / 2, i1 + k2 * itemSpacing, 17);
                    }

                    scrollOffset += 4;
                }
            }
            if(wrapUp)
            {
                // A wrap sweeps through every entry 11 pixels per frame, changing the index once
                // per itemSpacing, and ends after languageNames.length - 1 steps on the far end.
                // Pressing up at the top wraps to the last entry.
                if(transitionCount >= LocalizedText.languageNames.length - 1)
                {
                    transitionCount = 0;
                    scrollOffset = 0;
                    wrapUp = false;
                    selectedIndex = LocalizedText.languageNames.length - 1;
                } else
                {
                    if(scrollOffset >= itemSpacing)
                    {
                        scrollOffset = 0;
                        selectedIndex++;
                        transitionCount++;
                    }
                    int j1 = menuTop - selectedIndex * itemSpacing - scrollOffset;
                    for(int l2 = 0; l2 < LocalizedText.languageNames.length; l2++)
                    {
                        if(l2 == selectedIndex)
                            graphics.setColor(255 - 4 * scrollOffset, 255 - 4 * scrollOffset, 255 - 4 * scrollOffset);
                        if(l2 - selectedIndex == -1)
                            graphics.setColor(167 + 4 * scrollOffset, 167 + 4 * scrollOffset, 167 + 4 * scrollOffset);
                        if(l2 - selectedIndex == 1)
                            graphics.setColor(167 - 4 * scrollOffset, 167 - 4 * scrollOffset, 167 - 4 * scrollOffset);
                        if(l2 - selectedIndex == -2)
                            graphics.setColor(79 + 4 * scrollOffset, 79 + 4 * scrollOffset, 79 + 4 * scrollOffset);
                        if(l2 - selectedIndex == 2)
                        {
                            int l5;
                            if((l5 = 79 - 4 * scrollOffset) < 0)
                                l5 = 0;
                            graphics.setColor(l5, l5, l5);
                        }
                        if(Math.abs(l2 - selectedIndex) <= 2)
                            graphics.drawString(LocalizedText.languageNames[l2], menuHeight / 2, j1 + l2 * itemSpacing, 17);
                    }

                    scrollOffset += 11;
                }
            }
            if(wrapDown)
            {
                // The mirror of the up wrap: pressing down on the last entry sweeps back one item
                // per step and ends on index 0.
                if(transitionCount >= LocalizedText.languageNames.length - 1)
                {
                    transitionCount = 0;
                    scrollOffset = 0;
                    wrapDown = false;
                    selectedIndex = 0;
                } else
                {
                    if(scrollOffset >= itemSpacing)
                    {
                        scrollOffset = 0;
                        selectedIndex--;
                        transitionCount++;
                    }
                    int k1 = menuTop - selectedIndex * itemSpacing + scrollOffset;
                    for(int i3 = 0; i3 < LocalizedText.languageNames.length; i3++)
                    {
                        if(i3 == selectedIndex)
                            graphics.setColor(255 - 4 * scrollOffset, 255 - 4 * scrollOffset, 255 - 4 * scrollOffset);
                        if(i3 - selectedIndex == 1)
                            graphics.setColor(167 + 4 * scrollOffset, 167 + 4 * scrollOffset, 167 + 4 * scrollOffset);
                        if(i3 - selectedIndex == -1)
                            graphics.setColor(167 - 4 * scrollOffset, 167 - 4 * scrollOffset, 167 - 4 * scrollOffset);
                        if(i3 - selectedIndex == 2)
                            graphics.setColor(79 + 4 * scrollOffset, 79 + 4 * scrollOffset, 79 + 4 * scrollOffset);
                        if(i3 - selectedIndex == -2)
                        {
                            int i6;
                            if((i6 = 79 - 4 * scrollOffset) < 0)
                                i6 = 0;
                            graphics.setColor(i6, i6, i6);
                        }
                        if(Math.abs(i3 - selectedIndex) <= 2)
                            graphics.drawString(LocalizedText.languageNames[i3], menuHeight / 2, k1 + i3 * itemSpacing, 17);
                    }

                    scrollOffset += 11;
                }
            }
            // Also runs on the call that finishes an animation, since its flag is already cleared
            // by then, so the settled list shows without a blank frame.
            if(!scrollDown && !scrollUp && !wrapDown && !wrapUp)
            {
                int j2 = menuTop - selectedIndex * itemSpacing;
                for(int l1 = 0; l1 < LocalizedText.languageNames.length; l1++)
                {
                    if(l1 == selectedIndex)
                        graphics.setColor(0xff, 255, 255);
                    if(Math.abs(l1 - selectedIndex) == 1)
                        graphics.setColor(0xa7, 167, 167);
                    if(Math.abs(l1 - selectedIndex) == 2)
                        graphics.setColor(79, 79, 79);
                    if(Math.abs(l1 - selectedIndex) <= 2)
                        graphics.drawString(LocalizedText.languageNames[l1], menuHeight / 2, j2 + l1 * itemSpacing, 17);
                }

            }
            // Draws an up arrow near the top while entries lie above, and a down arrow near
            // menuWidth while entries lie below.
            if(selectedIndex > 0)
            {
                graphics.setColor(0xffffff);
                graphics.drawLine(menuHeight / 2 - 5, 10, menuHeight / 2, 5);
                graphics.drawLine(menuHeight / 2 - 5, 9, menuHeight / 2, 4);
                graphics.drawLine(menuHeight / 2 + 5, 10, menuHeight / 2, 5);
                graphics.drawLine(menuHeight / 2 + 5, 9, menuHeight / 2, 4);
            }
            if(selectedIndex < LocalizedText.languageNames.length - 1)
            {
                graphics.setColor(0xffffff);
                graphics.drawLine(menuHeight / 2 - 5, menuWidth - 10, menuHeight / 2, menuWidth - 5);
                graphics.drawLine(menuHeight / 2 - 5, menuWidth - 11, menuHeight / 2, menuWidth - 6);
                graphics.drawLine(menuHeight / 2 + 5, menuWidth - 10, menuHeight / 2, menuWidth - 5);
                graphics.drawLine(menuHeight / 2 + 5, menuWidth - 11, menuHeight / 2, menuWidth - 6);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

}
