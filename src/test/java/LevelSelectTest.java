/*
 * With progress 6, Play lists levels 3, 5 and 6 by their gameTexts[16] titles, with the cursor on
 * the last one. BACK returns to the main menu, and reopening puts the cursor there again. Choosing
 * that entry shows level 6's text at levelIndex 30 and leaves progress at 6.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** With levels past 3 reached, "Play" lists the reached levels (4 does not exist) to start from. */
public class LevelSelectTest
{
    @Test
    public void levelSelectListsReachedLevelsAndStartsTheChosenOne() throws Exception
    {
        Game g = GameDriver.toMenu();
        g.progress = 6;
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> g.screenId == 20, 2000, "level select");
        assertEquals(3, g.dialogItems.length);
        int[] levels = {3, 5, 6};
        for (int i = 0; i < 3; i++)
            assertEquals(g.gameTexts[16][levels[i]], g.dialogItems[i][0]);
        assertEquals("the last reached level first", 2, g.menuIndex);
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitFor(GameDriver::mainMenu, 2000, "menu after back");
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> g.screenId == 20, 2000, "level select again");
        assertEquals(2, g.menuIndex);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> g.stage == 24, 2000, "level text");
        assertEquals(6, Game.levelNo);
        assertEquals(30, g.levelIndex);
        assertEquals(6, g.progress);
    }
}
