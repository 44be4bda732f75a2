/*
 * Starts play with hero slot 0, opens the pause menu with BACK and follows the quit path. Item 4
 * asks the quit question and DOWN then SELECT answers it. The end text at stage 30 clears actors,
 * then the cover at stage 11 takes a key back to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The left soft key in play opens the pause menu; "Quit to title" asks, then "Yes" leads to the cover. */
public class PauseTest
{
    @Test
    public void pauseMenuQuitToTitleLeadsToTheCover() throws Exception
    {
        Game g = GameDriver.toPlay(0);
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitFor(() -> g.state == 22 && g.screenId == 1, 2000, "pause menu");
        assertEquals(g.gameTexts[1][0], g.dialogItems[0][0]);
        GameDriver.menuTo(4);
        assertEquals(g.gameTexts[8][0], g.dialogItems[4][0]);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> g.screenId == 4, 2000, "quit question");
        assertEquals(22, g.stage);
        GameDriver.press(GameDriver.DOWN, GameDriver.SELECT);
        GameDriver.waitFor(() -> g.stage == 30, 2000, "end text");
        assertNull(g.actors);
        GameDriver.waitFor(() -> g.state == 0 && g.stage == 11, 5000, "cover");
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(GameDriver::mainMenu, 3000, "main menu");
    }
}
