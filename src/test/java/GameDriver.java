import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator (one per JVM) and drives it with keys. */
public final class GameDriver
{
    /**
     * The negative codes are the soft keys; 50, 56 and 53 are the number keys 2, 8 and 5.
     */
    public static final int SELECT = -7, BACK = -6, UP = 50, DOWN = 56, FIRE = 53;
    public static Game g;

    /** Starts the MIDlet once per JVM and returns it. */
    public static synchronized Game start() throws Exception
    {
        // One MIDlet serves every test in the JVM, so each helper first checks where the last test
        // left it.
        if (g == null)
        {
            // The record store is kept in memory, so saved progress lasts only as long as the JVM.
            // The system class loader makes the MIDlet's Game the same class the tests cast to.
            new Thread(() -> Headless.main(new String[] {"--resizableDevice", "128", "128", "--rms", "memory", "--appclassloader", "system", "Game"})).start();
            waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Game, 20000, "MIDlet started");
            g = (Game) MIDletBridge.getCurrentMIDlet();
        }
        return g;
    }

    /** Starts the MIDlet and waits for the cover (logo done, stage 11). */
    public static Game toCover() throws Exception
    {
        start();
        waitFor(() -> g.state == 0 && g.stage == 11, 10000, "cover");
        return g;
    }

    /** Starts the MIDlet and opens the main menu from the cover. */
    public static Game toMenu() throws Exception
    {
        start();
        if (!mainMenu())
        {
            toCover();
            press(SELECT);
            waitFor(GameDriver::mainMenu, 3000, "main menu");
        }
        return g;
    }

    /** Moves the open menu down to item i. */
    public static void menuTo(int i) throws InterruptedException
    {
        // At most 8 presses; the assert reports a menu that never reaches item i.
        for (int n = 0; n < 8 && g.menuIndex != i; n++)
            press(DOWN);
        org.junit.Assert.assertEquals("menu item", i, g.menuIndex);
    }

    public static boolean mainMenu()
    {
        return g.state == 22 && g.screenId == 0 && g.stage == 17;
    }

    /** True once the game loop has read the canvas key state (Game.updateInputs). */
    static boolean seen()
    {
        GameCanvas v = g.view;
        return g.curKey == v.actionKey && g.curDx == v.keyDx && g.curDy == v.keyDy && g.curAction == v.keyNumber;
    }

    /** Holds a key at least 150 ms and until a frame has read it, then releases it and waits for a frame to read that. */
    public static void press(int code) throws InterruptedException
    {
        g.view.keyPressed(code);
        // The hold and both waits make sure a frame sees the press and the release. The next press
        // is then a new key-down, which edge-driven input such as fire needs.
        Thread.sleep(150);
        for (int i = 0; i < 100 && !seen(); i++)
            Thread.sleep(10);
        g.view.keyReleased(code);
        for (int i = 0; i < 100 && !seen(); i++)
            Thread.sleep(10);
        Thread.sleep(60);
    }

    public static void press(int... codes) throws InterruptedException
    {
        for (int c : codes)
            press(c);
    }

    /** From the menu "Play" on a first start to running play in level 3 with hero slot 0 or 1. */
    public static Game toPlay(int slot) throws Exception
    {
        toMenu();
        press(SELECT);
        return play(slot);
    }

    /** Goes on through texts, the hero choice and messages until play runs. */
    public static Game play(int slot) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (!playing())
        {
            // Fails through waitFor so the message carries state, stage and screenId.
            if (System.currentTimeMillis() > end)
                waitFor(() -> false, 0, "play");
            // On the hero choice, key 6 steps to the next slot until the wanted one is selected.
            // redraw is waited out first.
            if (g.stage == 13 && g.state == 0 && !g.redraw)
                press(g.selectedSlot != slot ? 54 : SELECT);
            else if (g.stage == 24 || g.stage == 22 && (g.state == 22 || g.awaitingKey))
                press(SELECT);
            else
                Thread.sleep(10);
        }
        return g;
    }

    /** Play runs: no menu, no message, the level script waits on the hero (op 25 or more). */
    public static boolean playing()
    {
        GameCanvas v = g.view;
        // Script ops below 25 run without the hero, so play counts as running only from 25 up.
        return g.active && g.state == 0 && g.stage == 22 && !g.awaitingKey && (v.script == null || v.script[v.scriptPos] >= 25);
    }

    /** Keeps a key down for ms milliseconds. */
    public static void hold(int code, long ms) throws InterruptedException
    {
        g.view.keyPressed(code);
        Thread.sleep(ms);
        g.view.keyReleased(code);
        Thread.sleep(100);
    }

    public static void waitFor(BooleanSupplier cond, long ms, String what) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what + (g == null ? "" : " (state " + g.state + ", stage " + g.stage + ", screenId " + g.screenId + ")"));
            Thread.sleep(10);
        }
    }

    /** True while a thread is still running the game loop (Game.run). */
    public static boolean loopRunning()
    {
        // Looks for a thread whose stack is inside Game.run.
        for (StackTraceElement[] st : Thread.getAllStackTraces().values())
            for (StackTraceElement e : st)
                if (e.getClassName().equals("Game") && e.getMethodName().equals("run"))
                    return true;
        return false;
    }
}
