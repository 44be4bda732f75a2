/*
 * Types 0666966 in the menu as key codes 48 to 57 to turn cheats on; with progress 5, the level
 * select then lists seven levels ending at 10. The first entry plays level 3, and '*' (key 42)
 * ends it straight into level 5's text at levelIndex 29.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** 0666966 typed in a menu: the level select lists every level up to 10 and '*' in play ends the level. */
public class CheatTest
{
    @Test
    public void sequenceListsAllLevelsAndStarSkipsTheLevel() throws Exception
    {
        Game g = GameDriver.toMenu();
        GameDriver.press(48, 54, 54, 54, 57, 54, 54);
        assertTrue(g.cheatsOn);
        g.progress = 5;
        GameDriver.menuTo(0);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> g.screenId == 20, 2000, "level select");
        assertEquals("3, 5 to 10", 7, g.dialogItems.length);
        assertEquals(g.gameTexts[16][10], g.dialogItems[6][0]);
        GameDriver.menuTo(0);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.play(1);
        assertEquals(3, Game.levelNo);
        GameDriver.press(42);
        GameDriver.waitFor(() -> g.stage == 24, 2000, "next level text");
        assertEquals(5, Game.levelNo);
        assertEquals(29, g.levelIndex);
    }
}
