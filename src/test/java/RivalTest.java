import static org.junit.Assert.*;

import org.junit.Test;

/** The tower (levelNo 7) from the level select: the rival's blow pushes the hero, never into a wall. */
public class RivalTest
{
    @Test
    public void rivalsBlowBesideAWallLeavesTheHeroFreeToWalk() throws Exception
    {
        Game g = GameDriver.toMenu();
        // With progress 7, Play opens the level select instead of a level's opening text.
        g.progress = 7;
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> g.screenId == 20, 2000, "level select");
        GameDriver.press(GameDriver.SELECT);
        GameDriver.play(0);
        assertEquals(7, Game.levelNo);
        Hero p = g.player;
        Actor rival = g.actors[0];
        p.x = 114;   // the box ends 7 pixels before the right wall (x 144)
        p.y = 900;
        GameDriver.waitFor(() -> p.landed && p.y == 900, 2000, "hero on the floor");
        // The rival stands 14 px to the left, so its blow pushes the hero right, toward the wall.
        rival.x = 100;
        rival.y = 900;
        GameDriver.waitFor(() -> p.health < 100, 3000, "the rival's blow");
        // Lets the push finish before the box is checked.
        Thread.sleep(300);
        // The box edges are inclusive, hence the -1 on right and bottom.
        int left = p.x + p.boxX, right = left + p.boxW - 1, top = p.y + p.boxY, bottom = top + p.boxH - 1;
        assertFalse("box outside the wall: x " + p.x + ", y " + p.y, p.solidColumn(right, top, bottom) || p.solidColumn(left, top, bottom));
        int x = p.x;
        GameDriver.hold(52, 400);
        assertTrue("the hero walks on", p.x < x);
    }
}
