/*
 * Turns music and vibration off through the menu, exits with the exit question's second answer,
 * and reads the "prefs" record back through storeRecord(null), which gives null before any save.
 * loadSettings and saveSettings are then called directly. They show that loading overwrites the
 * fields in memory and that saving writes music, vibration and progress in that order.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Settings changed in the menu are saved on exit ("prefs" record 1: music, vibration, progress). */
public class SettingsTest
{
    @Test
    public void settingsAndProgressSavedAndReadBack() throws Exception
    {
        Game g = GameDriver.toMenu();
        assertNull("empty store at first", g.storeRecord(null));
        GameDriver.menuTo(1);
        GameDriver.press(GameDriver.SELECT);
        if (g.musicOn)
            GameDriver.press(GameDriver.SELECT);
        assertFalse(g.musicOn);
        GameDriver.press(GameDriver.DOWN, GameDriver.SELECT);
        assertFalse(g.vibrationOn);
        // Three ups from vibration (2) go 1, 0, then wrap to exit (5).
        GameDriver.press(GameDriver.UP, GameDriver.UP, GameDriver.UP, GameDriver.SELECT);   // exit
        GameDriver.waitFor(() -> g.screenId == 5, 2000, "exit question");
        GameDriver.press(GameDriver.DOWN, GameDriver.SELECT);
        GameDriver.waitFor(() -> !GameDriver.loopRunning(), 3000, "game loop ended");
        assertArrayEquals("saved on exit", new byte[] {0, 0, 0}, g.storeRecord(null));
        g.musicOn = g.vibrationOn = true;
        g.progress = 9;
        g.loadSettings();
        assertFalse(g.musicOn);
        assertFalse(g.vibrationOn);
        assertEquals(0, g.progress);
        g.progress = 7;
        g.vibrationOn = true;
        g.saveSettings();
        assertArrayEquals(new byte[] {0, 1, 7}, g.storeRecord(null));
        g.progress = 0;
        g.loadSettings();
        assertEquals(7, g.progress);
        assertTrue(g.vibrationOn);
    }
}
