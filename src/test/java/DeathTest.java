/*
 * With a return point on map 1 at x 100, emptying the hero's health brings the fall with particle
 * type 3 and then a return there with full health and energy. With savedMap 0 the same death shows
 * the level title (stage 23), and level 3 starts over with the hero at x 48.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A beaten hero goes on from the saved return point, or without one the level starts over. */
public class DeathTest
{
    @Test
    public void deathGoesOnFromTheReturnPointOrRestartsTheLevel() throws Exception
    {
        Game g = GameDriver.toPlay(0);
        Hero p = g.player;
        g.savedMap = 1;
        g.savedX = 100;
        g.savedY = 116;
        p.health = 0;
        GameDriver.waitFor(() -> !p.active && g.view.particleType == 3, 1000, "hero down");
        GameDriver.waitFor(() -> p.active && p.x == 100, 5000, "back at the return point");
        assertEquals(22, g.stage);
        assertEquals(100, p.health);
        assertEquals(100, p.energy);
        GameDriver.play(0);
        assertEquals(1, g.view.level);
        g.savedMap = 0;
        p.health = 0;
        GameDriver.waitFor(() -> g.stage == 23, 5000, "level title again");
        GameDriver.play(0);
        assertEquals(3, Game.levelNo);
        assertTrue(p.active);
        assertEquals(100, p.health);
        assertEquals("back at the level start", 48, p.x);
    }
}
