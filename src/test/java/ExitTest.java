/*
 * UP in the main menu lands on item 5, the exit question, which opens on its first answer, "No";
 * choosing it returns to the main menu and the MIDlet is not destroyed. Asking again and moving
 * DOWN to "Yes" destroys it, after which no thread runs Game.run and MicroEmulator no longer holds
 * it as the current MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit asks first: "No" goes back to the menu, "Yes" ends the MIDlet and its loop. */
public class ExitTest
{
    @Test
    public void exitAsksNoReturnsYesEnds() throws Exception
    {
        Game g = GameDriver.toMenu();
        GameDriver.press(GameDriver.UP);
        assertEquals(5, g.menuIndex);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> g.screenId == 5, 2000, "exit question");
        assertEquals(0, g.menuIndex);
        assertEquals(g.gameTexts[17][0], g.dialogItems[0][0]);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(GameDriver::mainMenu, 2000, "menu after No");
        assertFalse(g.destroyed);
        GameDriver.press(GameDriver.UP, GameDriver.SELECT);
        GameDriver.waitFor(() -> g.screenId == 5, 2000, "exit question");
        assertTrue(GameDriver.loopRunning());
        GameDriver.press(GameDriver.DOWN, GameDriver.SELECT);
        GameDriver.waitFor(() -> g.destroyed, 2000, "destroyed");
        GameDriver.waitFor(() -> !GameDriver.loopRunning(), 2000, "game loop ended");
        GameDriver.waitFor(() -> MIDletBridge.getCurrentMIDlet() != g, 2000, "MIDlet gone");
    }
}
