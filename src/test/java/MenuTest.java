/*
 * Drives the main menu with GameDriver key presses and checks the Game fields those presses
 * change: menuIndex, screenId, state, musicOn, vibrationOn, the item data and the paging fields
 * firstLine and visibleLines. Each test starts from the menu that the @Before method opens and
 * moves with menuTo and press. A test uses waitFor whenever a choice changes the screen, because
 * that change is seen only after the game loop runs. The helper pageThrough serves the
 * instructions and about tests and returns the number of pages it stepped through.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

/** The main menu: moves, choices, the music and vibration items and the paged dialogs. */
public class MenuTest
{
    Game g;

    @Before
    public void menu() throws Exception
    {
        g = GameDriver.toMenu();
    }

    @Test
    public void movesWrapAroundAndChoicesOpenTheirScreens() throws Exception
    {
        GameDriver.menuTo(0);
        GameDriver.press(GameDriver.UP);
        // The asserts come straight after press with no waitFor, so a menu move must take effect
        // before press returns.
        assertEquals("up on the first item wraps to the last", 5, g.menuIndex);
        GameDriver.press(GameDriver.DOWN);
        assertEquals("down on the last item wraps to the first", 0, g.menuIndex);
        // From 0, two downs give 2 and one up gives 1, so moves away from the ends go one step at
        // a time.
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN);
        assertEquals(2, g.menuIndex);
        GameDriver.press(GameDriver.UP);
        assertEquals(1, g.menuIndex);
        // Items 0 to 2 are left out here, since the other tests show that 0 starts a game and 1
        // and 2 toggle in place.
        int[][] choices = {{3, 2}, {4, 3}, {5, 5}};   // item, screen it opens
        for (int[] c : choices)
        {
            GameDriver.menuTo(c[0]);
            GameDriver.press(GameDriver.SELECT);
            // Opening a screen is waited for, unlike the moves. The lambda reads c[1] on each
            // poll.
            GameDriver.waitFor(() -> g.screenId == c[1], 2000, "screen " + c[1]);
            assertEquals(22, g.state);
            // The exit question (screen 5) opens on its first answer, and SettingsTest exits with
            // DOWN then SELECT, so SELECT here keeps the game running.
            GameDriver.press(c[1] == 5 ? GameDriver.SELECT : GameDriver.BACK);   // "No" or back
            GameDriver.waitFor(GameDriver::mainMenu, 2000, "menu again after screen " + c[1]);
            // Coming back puts the selection on the first item, not on the item that opened the
            // screen.
            assertEquals(0, g.menuIndex);
        }
        // None of the three choices, the exit question included, ended the MIDlet.
        assertFalse(g.destroyed);
    }

    @Test
    public void musicItemTogglesMusicAndSound() throws Exception
    {
        GameDriver.menuTo(1);
        // Two passes flip the setting and flip it back, so both branches run whatever the starting
        // value, and the test leaves musicOn as it found it.
        for (int i = 0; i < 2; i++)
        {
            boolean was = g.musicOn;
            GameDriver.press(GameDriver.SELECT);
            assertEquals("music flips", !was, g.musicOn);
            assertEquals("the item shows the new choice", g.musicOn ? 1 : 0, g.dialogItemData[1][2]);
            if (g.musicOn)
            {
                // sounds[0] reports SOUND_PLAYING (0) only while its end time, set by play, is
                // still ahead.
                assertEquals("menu music plays again", 0, g.view.currentSound);
                assertEquals(0, g.view.sounds[0].getState());
            }
            else
            {
                // Checking every Sound for SOUND_STOPPED (1) shows that no other tune keeps
                // playing either.
                assertEquals("music stopped", -1, g.view.currentSound);
                for (com.nokia.mid.sound.Sound s : g.view.sounds)
                    assertEquals(1, s.getState());
            }
        }
        assertEquals(1, g.menuIndex);
    }

    @Test
    public void hideAndShowKeepTheMenuAndTheMusicSetting() throws Exception
    {
        GameDriver.menuTo(1);
        // Music is switched on first so the test can show that the setting survives hide and show.
        if (!g.musicOn)
            GameDriver.press(GameDriver.SELECT);
        assertTrue(g.musicOn);
        // The canvas callbacks are called directly. The checks after showNotify do not wait, so
        // the menu music restarts within that call.
        g.view.hideNotify();
        assertEquals("hidden: sound stops", -1, g.view.currentSound);
        g.view.showNotify();
        assertTrue("menu still open", GameDriver.mainMenu());
        assertEquals("selection kept", 1, g.menuIndex);
        assertTrue("music setting kept after hide and show", g.musicOn);
        assertEquals("menu music again", 0, g.view.currentSound);
    }

    @Test
    public void vibrationItemTogglesAndVibratesWhenTurnedOn() throws Exception
    {
        GameDriver.menuTo(2);
        for (int i = 0; i < 2; i++)
        {
            boolean was = g.vibrationOn;
            // startVibra sets vibraUntil to the current time plus the duration, so comparing it
            // before and after SELECT shows whether a vibration started.
            long before = DeviceControl.vibraUntil;
            long t = System.currentTimeMillis();
            GameDriver.press(GameDriver.SELECT);
            assertEquals("vibration flips", !was, g.vibrationOn);
            assertEquals(g.vibrationOn ? 1 : 0, g.dialogItemData[2][2]);
            // t is read before the press, so any vibration started during the press with a
            // duration of 200 ms or more passes.
            if (g.vibrationOn)
                assertTrue("turning on vibrates", DeviceControl.vibraUntil >= t + 200);
            else
                assertEquals("turning off does not vibrate", before, DeviceControl.vibraUntil);
        }
    }

    /** Pages through a dialog with select; returns the number of pages seen. */
    int pageThrough(int item, int screen, boolean backAtEnd) throws Exception
    {
        // dialogMode 4 is the paged mode, the same one RulesTest's dialog helper sets.
        GameDriver.menuTo(item);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> g.screenId == screen && g.dialogMode == 4, 2000, "dialog " + screen);
        assertEquals(0, g.firstLine);
        assertTrue("lines on the first page", g.visibleLines > 0);
        // More pages follow while the line after the last one shown, firstLine + visibleLines, is
        // still below total.
        int total = g.dialogItemData.length, pages = 1;
        while (g.firstLine + g.visibleLines < total)
        {
            // next is fixed before the press so the lambda can use it. For example, with firstLine
            // 0 and visibleLines 5, the next page must start at 5.
            int next = g.firstLine + g.visibleLines;
            GameDriver.press(GameDriver.SELECT);
            GameDriver.waitFor(() -> g.firstLine >= next, 2000, "next page");
            assertEquals("the next page starts after the last shown line", next, g.firstLine);
            assertTrue(g.visibleLines > 0);
            assertEquals(screen, g.screenId);
            pages++;
        }
        // Either key ends the last page, and each caller tests one of them.
        GameDriver.press(backAtEnd ? GameDriver.BACK : GameDriver.SELECT);
        GameDriver.waitFor(GameDriver::mainMenu, 2000, "menu after the last page");
        return pages;
    }

    @Test
    public void instructionsPageOnAndBackReturns() throws Exception
    {
        pageThrough(3, 2, true);
    }

    @Test
    public void aboutPagesOnAndSelectAtTheEndReturns() throws Exception
    {
        // A count above 1 shows that the loop in pageThrough ran at least once.
        assertTrue("the about text takes more than one page", pageThrough(4, 3, false) > 1);
    }
}
