/*
 * Sets up one game in play with hero slot 1 and shares it and its hero across all tests, because
 * @BeforeClass runs only once. So each test places the hero itself, with put or direct field
 * writes, instead of relying on where an earlier test left it. Keys are MIDP digit key codes sent
 * through GameDriver, or through keyPressed and keyReleased on the canvas where a key must stay
 * down.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Play in level 3, map 1, with the second hero (slot 1) chosen. */
public class PlayTest
{
    static Game g;
    static Hero p;

    @BeforeClass
    public static void play() throws Exception
    {
        g = GameDriver.toPlay(1);
        p = g.player;
    }

    /** Puts the hero at x, y and waits until it stands. */
    static void put(int x, int y) throws Exception
    {
        // The position is written directly, then the game loop settles the hero. The wait passes
        // only if it lands at exactly y, so y must be a floor height.
        p.x = x;
        p.y = y;
        GameDriver.waitFor(() -> p.landed && p.y == y, 2000, "hero standing");
    }

    @Test
    public void newGameReachesPlayWithTheChosenHero()
    {
        assertEquals(3, Game.levelNo);
        assertEquals(1, g.view.level);
        assertEquals(1, g.selectedSlot);
        assertEquals(Hero.IDLE, p.state);
        assertTrue(p.active);
        assertTrue(g.view.characterVisible[1]);
        assertNotNull(g.view.characterImages[1]);
    }

    @Test
    public void heroWalksJumpsAttacksAndUsesItsSpecial() throws Exception
    {
        put(48, 116);
        // 54 (MIDP KEY_NUM6) is held for 500 ms from x 48, so the hero must pass x 60 and face
        // right (direction 1). Then 50 jumps.
        GameDriver.hold(54, 500);
        assertTrue("walked right", p.x > 60);
        assertEquals(1, p.direction);
        GameDriver.press(50);
        GameDriver.waitFor(() -> p.y < 100, 1000, "jump up");
        GameDriver.waitFor(() -> p.landed && p.y == 116, 2000, "landed again");
        // The attack key is pressed and released by hand, not with press, so it stays down until
        // pose 8 shows.
        g.view.keyPressed(53);
        GameDriver.waitFor(() -> p.pose == 8, 1000, "attack pose");
        g.view.keyReleased(53);
        int e = p.energy;
        GameDriver.press(48);
        // Key 48 takes specialCost[1], the cost for slot 1, from energy at once.
        assertEquals(e - p.specialCost[1], p.energy);
    }

    @Test
    public void enemyHurtsTheHeroAndLeavesAPickupWhenBeaten() throws Exception
    {
        Actor a = null;
        for (Actor x : g.actors)
            if (x.active && x.type == 2)
                a = x;
        assertNotNull("an orc on map 1", a);
        Actor en = a;
        put(en.x, en.y);
        GameDriver.waitFor(() -> p.health < 100, 5000, "hero hurt");
        for (int i = 0; i < 20 && en.active; i++)
        {
            p.x = en.x - 10;
            p.direction = 1;
            GameDriver.press(GameDriver.FIRE);
        }
        assertFalse("orc beaten", en.active);
        Effect u = g.view.pickup;
        assertTrue("pickup left", u.active);
        GameDriver.waitFor(() -> u.landed, 2000, "pickup on the ground");
        GameDriver.waitFor(() -> g.bullets[0].life + g.bullets[1].life <= 0, 3000, "shots gone");
        boolean energy = u.health == 0;   // 0: energy, 1: health
        // Both values start at 50 so the pickup shows as a difference: energy rises to 62 (+12) or
        // health to 65 (+15).
        p.health = p.energy = 50;
        p.x = u.x - 7;
        p.y = u.y - 15;
        GameDriver.waitFor(() -> !u.active, 2000, "pickup taken");
        assertEquals(energy ? 62 : 50, p.energy);
        assertEquals(energy ? 50 : 65, p.health);
    }

    @Test
    public void hideAndShowOpenThePauseMenuAndContinueResumes() throws Exception
    {
        g.view.hideNotify();
        g.view.showNotify();
        GameDriver.waitFor(() -> g.state == 22 && g.screenId == 1, 2000, "pause menu");
        assertEquals(0, g.menuIndex);
        // The sleep checks that play stays paused on its own after showNotify.
        Thread.sleep(300);
        assertEquals("play waits", 22, g.state);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(GameDriver::playing, 2000, "play again");
        int x = p.x;
        // The hero walks left (52) when x is over 100 and right (54) otherwise.
        GameDriver.hold(p.x > 100 ? 52 : 54, 300);
        assertNotEquals("the hero walks again", x, p.x);
    }
}
