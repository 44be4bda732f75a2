/*
 * Starts the MIDlet from scratch in each test and follows its intro: the logo at state 11, intro
 * step 1, then the cover at state 0, stage 11, which stays until a key opens the main menu. The
 * first test checks that menu against the texts and settings. The second checks the music setting
 * and the cover music once the cover is reached with an empty record store.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A fresh start: logo, cover, then a key opens the main menu. */
public class StartTest
{
    @Test
    public void logoThenCoverThenKeyOpensMainMenu() throws Exception
    {
        Game g = GameDriver.start();
        GameDriver.waitFor(() -> g.state == 11 && g.introStep == 1, 5000, "logo");
        assertNotNull("texts parsed before the intro", g.gameTexts);
        assertEquals("empty store: progress 0", 0, g.progress);
        GameDriver.waitFor(() -> g.state == 0 && g.stage == 11, 5000, "cover");
        assertNotNull("cover image loaded", g.splash);
        // The pause shows that the cover does not move on by itself.
        Thread.sleep(300);
        assertEquals("the cover waits for a key", 11, g.stage);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(GameDriver::mainMenu, 3000, "main menu");
        assertEquals(3, g.dialogMode);
        assertEquals(0, g.menuIndex);
        assertEquals("play, music, vibration, instructions, about, exit", 6, g.dialogItemData.length);
        assertEquals(g.gameTexts[0][0], g.dialogItems[0][0]);
        assertEquals("music item shows the setting", g.musicOn ? 1 : 0, g.dialogItemData[1][2]);
        // With an empty store vibration starts on, so its item shows 1.
        assertEquals("vibration item shows the setting", 1, g.dialogItemData[2][2]);
    }

    @Test
    public void startKeepsTheMusicSettingAndPlaysCoverMusic() throws Exception
    {
        Game g = GameDriver.start();
        GameDriver.waitFor(() -> g.stage >= 11, 5000, "cover");
        assertEquals("empty store: music on", 1, g.saveData[0]);
        assertTrue("music setting lost at the start (the canvas got hideNotify)", g.musicOn);
        assertEquals("cover music", 0, g.view.currentSound);
    }
}
