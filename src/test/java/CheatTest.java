/*
 * Starts the game and answers the sound question with key 6, then checks that sound stays off with
 * no sounds built. It also checks that # followed by 2, 7, 8 and 9 on the credits panel sets the
 * secret flag and lists every level. The fly, god and open-exit modes stay off until a level is
 * chosen.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sound answered no, and the hidden options typed on the credits panel. */
public class CheatTest {

    @BeforeClass
    public static void start() {
        // 54 is the key code of 6, the answer that turns sound off.
        Phone.start(54);
    }

    @Test
    public void soundQuestionNoTurnsSoundOff() {
        assertFalse(Settings.soundOn);
        assertNull(GameCanvas.sounds);
    }

    @Test
    public void creditsCheatsUnlockLevelsAndHandOverModes() {
        MenuScreen menu = tr.game.menu;
        Phone.mainEntry(2);
        // Before the cheat only level 1 is listed.
        assertEquals(1, menu.menuData[3][2]);
        Phone.menuKey(35);
        Phone.mainEntry(5);
        Phone.waitFor("the credits", () -> menu.showingText && !menu.needsLayout);
        int[] keys = {35, 50, 35, 55, 35, 56, 35, 57};
        for (int key : keys) {
            Phone.tap(key);
        }
        assertTrue(menu.showingText);
        assertTrue(MenuScreen.secretUnlocked);
        Phone.tap(53);
        Phone.waitForMenu();
        Phone.mainEntry(2);
        assertEquals(GameCanvas.lastLevel, menu.menuData[3][2]);
        // Typing the cheat alone arms no mode; they are set only once a level is picked.
        assertFalse(GameCanvas.flyMode || GameCanvas.godMode || GameCanvas.openExits);
        // the cursor starts on the last level listed
        for (int i = 0; i < 10; i++) {
            Phone.menuKey(50);
        }
        Phone.menuKey(53);
        Phone.waitForPlay();
        assertEquals(5, Settings.level);
        assertTrue(GameCanvas.flyMode && GameCanvas.godMode && GameCanvas.openExits);
    }
}
