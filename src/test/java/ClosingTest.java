/*
 * With cheats on and progress 5, picks the seventh level-select entry, level 10, and ends it with
 * '*'. This opens level 11's text at levelIndex 32 while storeRecord(null)[2] still gives 10.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Ending level 10 shows the closing text (level 11), then the end text, then the cover. */
public class ClosingTest
{
    @Test
    public void lastLevelEndShowsTheClosingTextThenTheCover() throws Exception
    {
        Game g = GameDriver.toMenu();
        g.cheatsOn = true;
        g.progress = 5;
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> g.screenId == 20, 2000, "level select");
        GameDriver.menuTo(6);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.play(0);
        assertEquals(10, Game.levelNo);
        GameDriver.press(42);
        GameDriver.waitFor(() -> g.stage == 24, 2000, "closing text");
        assertEquals(11, Game.levelNo);
        assertEquals(32, g.levelIndex);
        assertEquals("level 11 not kept as reached", 10, g.storeRecord(null)[2]);
        // Pages through the closing text, pressing up to 40 times and stopping once the stage
        // leaves 24.
        for (int i = 0; i < 40 && g.stage == 24; i++)
            GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> g.stage == 30, 2000, "end text");
        GameDriver.waitFor(() -> g.state == 0 && g.stage == 11, 5000, "cover");
    }
}
