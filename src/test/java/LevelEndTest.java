import static org.junit.Assert.*;

import org.junit.Test;

/** The end of level 3 leads to level 5 (4 is skipped): its opening text, progress saved, then play. */
public class LevelEndTest
{
    @Test
    public void levelEndShowsTheNextLevelTextThenPlays() throws Exception
    {
        Game g = GameDriver.toPlay(1);
        // Ends the level as reaching its exit would.
        g.nextAction = 1;
        GameDriver.waitFor(() -> g.stage == 24, 3000, "level text");
        assertEquals(5, Game.levelNo);
        assertEquals(29, g.levelIndex);
        assertEquals(g.gameTexts[15][29], g.view.messageText);
        // Reaching level 5 is saved before its opening text is closed.
        assertEquals("progress saved", 5, g.storeRecord(null)[2]);
        GameDriver.play(0);
        // Level 5 offers one hero, so the choice is not shown and slot 0 is used.
        assertEquals("level 5 has one hero", 0, g.selectedSlot);
        assertEquals("cienaga", g.view.levelSetName);
        assertEquals(60, g.view.mapWidth);
        assertTrue(g.player.active);
    }
}
