import static org.junit.Assert.*;

import org.junit.Test;

/** "Play" on a first start: level 3's opening text (stage 24), progress 3 saved. */
public class NewGameTest
{
    @Test
    public void playShowsLevel3Text() throws Exception
    {
        Game g = GameDriver.toMenu();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> g.stage == 24, 3000, "level text");
        assertEquals(3, Game.levelNo);
        assertEquals(3, g.progress);
        assertEquals(14, g.levelIndex);
        // Byte 2 of the prefs record is progress (music, vibration, progress).
        assertEquals("progress saved", 3, g.storeRecord(null)[2]);
        GameDriver.waitFor(() -> g.ready, 1000, "text typing");
    }
}
