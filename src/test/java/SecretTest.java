import static org.junit.Assert.*;

import org.junit.Test;

/** The digits 2345678919 typed anywhere open the secret screen; back goes to the pause menu, as openScreen(6) sets. */
public class SecretTest
{
    @Test
    public void digitSequenceOpensTheSecretScreen() throws Exception
    {
        Game g = GameDriver.toCover();
        GameDriver.press(50, 51, 52, 53);   // 5 also leaves the cover
        GameDriver.waitFor(GameDriver::mainMenu, 2000, "menu");
        // The rest is typed in the menu; the digit sequence counts across screens.
        GameDriver.press(54, 55, 56, 57, 49, 57);
        GameDriver.waitFor(() -> g.screenId == 6, 1000, "secret screen");
        assertEquals(4, g.dialogMode);
        // The dialog's first line must begin the 40 bytes at offset 125 of entry 11.
        assertTrue(new String(g.view.readPackEntry("scr.zpk", 11), 125, 40).startsWith(g.dialogItems[0][0]));
        GameDriver.press(GameDriver.BACK);
        assertEquals("back from the secret screen", 1, g.screenId);
    }
}
