import static org.junit.Assert.*;

import org.junit.Test;

/** Walking out at the right edge of level 3's first map leads onto map 2, and its left edge back. */
public class MapExitTest
{
    @Test
    public void rightEdgeLeadsToMap2() throws Exception
    {
        Game g = GameDriver.toPlay(0);
        Hero p = g.player;
        // 54 is key 6, held to walk right; the step stops the hero at x 174.
        GameDriver.hold(54, 3000);
        assertEquals("stopped by the step", 174, p.x);
        // Put straight onto the ledge; the hero must land before walking on.
        p.x = 260;
        p.y = 68;   // on the ledge of rows 6 to 8
        GameDriver.waitFor(() -> p.landed, 2000, "on the ledge");
        g.view.keyPressed(54);
        GameDriver.waitFor(() -> g.view.level == 2 && p.x < 16, 5000, "map 2, at its left");
        g.view.keyReleased(54);
        assertEquals(10, g.view.mapWidth);
        assertEquals(20, g.view.mapHeight);
        GameDriver.waitFor(() -> p.landed, 3000, "landed on map 2");
        // Feet on top of row 18, at 288.
        assertEquals("on row 18", 18 * 16, p.y + p.boxY + p.boxH);
        assertTrue(p.active);
        assertEquals("the hero keeps its box", 8, p.boxW);
        // 52 is key 4, walking left.
        g.view.keyPressed(52);
        GameDriver.waitFor(() -> g.view.level == 1, 5000, "back on map 1 through the left edge");
        g.view.keyReleased(52);
    }
}
